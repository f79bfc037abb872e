/*
 * Checks every TEAM-MEMBER at any depth of each project document for a long name and a department.
 * execute runs execute2 over all documents of the loaded project regardless of the document passed
 * in, and execute2 needs no flash part.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.ODX;
import odx201.TEAMMEMBER;

import org.apache.xmlbeans.XmlObject;

/**
 * TEAMMEMBER
 */
@SuppressWarnings("all")
public final class BMW_OB_005 extends OdxRuleBmwDefaultFlash {
    private final static String RULE_GROUP = "BMW-Flash";
    private final static String RULE_NUMBER = "BMW_OB_005";
    private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_005() {
    }

    /**
     * Initializes the rule.
     */
    public boolean init() {
        // There is nothing to prepare, so initialisation always reports success.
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
        // The search covers all descendants, so team members are found wherever they sit in the
        // document.
        XmlObject[] all = odx.selectPath("$this//TEAM-MEMBER");
        for (XmlObject xmlObject : all) {
            TEAMMEMBER tmem = (TEAMMEMBER) xmlObject;
            if (!tmem.isSetLONGNAME()) {
                // The two checks are independent: a member lacking both a long name and a
                // department gets message 1 and message 2, each naming it by short name.
                writeMessage(RULE_NUMBER, 1, result, ruleLanguage, tmem, tmem.getSHORTNAME());
            }
            if (!tmem.isSetDEPARTMENT()) {
                writeMessage(RULE_NUMBER, 2, result, ruleLanguage, tmem, tmem.getSHORTNAME());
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
