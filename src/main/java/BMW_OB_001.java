/*
 * Checks the data block use of each session in the flash memory layout of every document in the
 * project. execute hands every document of the loaded project to execute2, so the document passed
 * to execute itself plays no part. execute2 skips documents without a flash part. For each session
 * it either reports more than one data block reference, or follows the single reference to its
 * data block and on to that block's flash data, reporting when that flash data resolves to a type
 * other than EXTERNFLASHDATA.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.List;

import odx201.DATABLOCK;
import odx201.EXTERNFLASHDATA;
import odx201.ODX;
import odx201.ODXLINK;
import odx201.SESSION;

import org.apache.xmlbeans.XmlObject;

/**
 * SESSION
 */
@SuppressWarnings("all")
public final class BMW_OB_001 extends OdxRuleBmwDefaultFlash {
    /**
     * getRuleGroupName and getLevel return the group and severity unchanged, and RULE_NUMBER keys
     * every message and the description.
     */
    private final static String RULE_GROUP = "BMW-Flash";
    private final static String RULE_NUMBER = "BMW_OB_001";
    private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_001() {
    }

    /**
     * Initializes the rule.
     */
    public boolean init() {
        return true;
    }

    /**
     * Command implementation for check routine
     */
    public void execute(ODX odx, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage) {
        for (ODX o : odxData.getOdxProject().getOdx()) {
            execute2(o, odxData, result, ruleLanguage);
        }
    }

    /**
     * Command implementation for check routine
     */
    public void execute2(ODX odx, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage) {
        // only files with a FLASH part
        if (!odx.isSetFLASH()) {
            // Documents without a flash part produce no message at all.
            return;
        }
        // find all sessions
        XmlObject[] all = odx.selectPath("$this/FLASH/ECU-MEMS/ECU-MEM/MEM/SESSIONS/SESSION");
        // The path collects sessions under every ECU-MEM in document order, so the cast to SESSION
        // holds for each result.
        for (XmlObject xmlObject : all) {
            SESSION ses = (SESSION) xmlObject;
            List<ODXLINK> dbrefs = ses.getDATABLOCKREFS().getDATABLOCKREFList();
            // A session with two or more references gets message 1 and nothing else, and none of
            // its references are resolved; one without references is passed over.
            if (dbrefs.size() > 1) {
                writeMessage(RULE_NUMBER, 1, result, ruleLanguage, ses, ses.getSHORTNAME());
            } else if (!dbrefs.isEmpty()) {
                // Only the first reference is followed, and a target that is not a DATABLOCK,
                // including null, raises no message.
                XmlObject db = odxData.getOdxProject().getLinkTarget(dbrefs.get(0));
                if (db instanceof DATABLOCK) {
                    DATABLOCK dblock = (DATABLOCK) db;
                    ODXLINK fdref = dblock.getFLASHDATAREF();
                    XmlObject fd = odxData.getOdxProject().getLinkTarget(fdref);
                    // An unresolved flash-data link is passed over; message 2 carries the session
                    // name, the block name and the session name again.
                    if (fd != null && !(fd instanceof EXTERNFLASHDATA)) {
                        writeMessage(RULE_NUMBER, 2, result, ruleLanguage, ses, ses.getSHORTNAME(), dblock.getSHORTNAME(), ses.getSHORTNAME());
                    }
                }
            }
        }
    }

    /**
     * Get the rule level of the current check, e.g.,warning or error
     * 
     * @return EnumSeverity the rule level.
     */
    @Override
    public EnumSeverity getLevel() {
        return RULE_SEVERITY;
    }

    /**
     * Get the rule group name
     * 
     * @return the rule group.
     */
    public String getRuleGroupName() {
        return RULE_GROUP;
    }

    /**
     * Returns the long description of the rule.
     */
    public String getDescription(String language) {
        String ruleKey = RULE_NUMBER + "-ld";
        return getRuleDescription(language, ruleKey);
    }
}
