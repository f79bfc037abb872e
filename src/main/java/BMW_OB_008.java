/*
 * Checks that the flash part of each project document has exactly one ECU memory and exactly one
 * memory connector. execute runs execute2 over every document of the loaded project, and execute2
 * leaves documents without a flash part untouched. Memories and connectors are checked
 * independently, so one flash part can get a message from each pair.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.FLASH;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

/**
 * FLASH
 */
@SuppressWarnings("all")
public final class BMW_OB_008 extends OdxRuleBmwDefaultFlash {
    private final static String RULE_GROUP = "BMW-Flash";
    private final static String RULE_NUMBER = "BMW_OB_008";
    private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_008() {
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
    public void execute(ODX notused, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage) {
        for (ODX odx : odxData.getOdxProject().getOdx()) {
            execute2(odx, odxData, result, ruleLanguage);
        }
    }

    /**
     * Command implementation for check routine
     */
    public void execute2(ODX odx, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage) {
        // only files with a FLASH part
        if (!odx.isSetFLASH()) {
            return;
        }
        // The path selects the document's FLASH child, so the loop body runs once per flash
        // element found.
        XmlObject[] all = odx.selectPath("$this/FLASH");
        for (XmlObject xmlObject : all) {
            FLASH flash = (FLASH) xmlObject;
            // A missing ECU-MEMS gives message 1 and more than one ECU-MEM gives message 2; a
            // present container with zero or one entry passes, so a size of 0 raises nothing.
            if (!flash.isSetECUMEMS()) {
                writeMessage(RULE_NUMBER, 1, result, ruleLanguage, flash, flash.getSHORTNAME());
            } else {
                if (flash.getECUMEMS().getECUMEMList().size() > 1) {
                    writeMessage(RULE_NUMBER, 2, result, ruleLanguage, flash, flash.getSHORTNAME());
                }
            }
            // The connector check mirrors the memory check: message 3 when the container is
            // absent, message 4 when it holds two or more connectors.
            if (!flash.isSetECUMEMCONNECTORS()) {
                writeMessage(RULE_NUMBER, 3, result, ruleLanguage, flash, flash.getSHORTNAME());
            } else {
                if (flash.getECUMEMCONNECTORS().getECUMEMCONNECTORList().size() > 1) {
                    writeMessage(RULE_NUMBER, 4, result, ruleLanguage, flash, flash.getSHORTNAME());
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
