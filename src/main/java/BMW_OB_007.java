/*
 * Checks that every base variant in each project document has, among its DIAGCOMM entries, one
 * whose diagnostic class is VARIANTIDENTIFICATION. execute feeds every document of the loaded
 * project through execute2 and ignores the one it is given.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.BASEVARIANT;
import odx201.DIAGCOMM;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

/**
 * BASE-VARIANT
 */
@SuppressWarnings("all")
public final class BMW_OB_007 extends OdxRuleBmwDefaultFlash {
    private final static String RULE_GROUP = "BMW-Flash";
    private final static String RULE_NUMBER = "BMW_OB_007";
    private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_007() {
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
        XmlObject[] all = odx.selectPath("$this/DIAG-LAYER-CONTAINER/BASE-VARIANTS/BASE-VARIANT");
        for (XmlObject xmlObject : all) {
            BASEVARIANT bv = (BASEVARIANT) xmlObject;
            boolean found_id_dc = false;
            // The entries come from the data storage's inheritance resolver for this base variant
            // rather than from its own element alone, and the loop stops at the first match.
            for (DIAGCOMM dcomm : odxData.getInheritanceResolver(bv).getDiagComm()) {
                if (dcomm.isSetDIAGNOSTICCLASS()) {
                    // The class is compared through its string form, so only the exact text
                    // VARIANTIDENTIFICATION counts; entries with no class set are skipped.
                    if (dcomm.getDIAGNOSTICCLASS().toString().equals("VARIANTIDENTIFICATION")) {
                        found_id_dc = true;
                        break;
                    }
                }
            }
            if (!found_id_dc) {
                // A base variant whose resolved list is empty, or holds no matching entry, gets
                // message 1 naming it by short name.
                writeMessage(RULE_NUMBER, 1, result, ruleLanguage, bv, bv.getSHORTNAME());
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
