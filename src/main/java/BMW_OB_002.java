/*
 * Checks every DOC-REVISION at any depth of each project document for a revision label, a team
 * member reference and modifications. execute sends every document of the loaded project through
 * execute2 and ignores the document it is given; no flash part is required. Each revision is
 * tested on all three points independently, so one revision can yield several messages.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.DOCREVISION;
import odx201.MODIFICATION;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

/**
 * DOCREVISION
 */
@SuppressWarnings("all")
public final class BMW_OB_002 extends OdxRuleBmwDefaultFlash {
    private final static String RULE_GROUP = "BMW-Flash";
    private final static String RULE_NUMBER = "BMW_OB_002";
    private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_002() {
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
        // The descendant path finds revisions wherever they sit in the document, in document
        // order.
        XmlObject[] all = odx.selectPath("$this//DOC-REVISION");
        for (XmlObject xmlObject : all) {
            DOCREVISION docrev = (DOCREVISION) xmlObject;
            if (!docrev.isSetREVISIONLABEL()) {
                // Message 2 passes no extra argument, because the label it would name is the one
                // missing.
                writeMessage(RULE_NUMBER, 2, result, ruleLanguage, docrev);
            }
            if (!docrev.isSetTEAMMEMBERREF()) {
                // Message 1 names the revision by its label, which may itself be the unset label
                // just reported.
                writeMessage(RULE_NUMBER, 1, result, ruleLanguage, docrev, docrev.getREVISIONLABEL());
            }
            if (!docrev.isSetMODIFICATIONS()) {
                writeMessage(RULE_NUMBER, 3, result, ruleLanguage, docrev, docrev.getREVISIONLABEL());
            } else {
                // Each modification lacking a reason raises its own message 4; for example, three
                // such modifications in one revision give three messages, all pointing at the
                // revision rather than at the modification.
                for (MODIFICATION mod : docrev.getMODIFICATIONS().getMODIFICATIONList()) {
                    if (!mod.isSetREASON()) {
                        writeMessage(RULE_NUMBER, 4, result, ruleLanguage, docrev);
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
