/*
 * Checks, for each ECU variant of each project document, that the flash part bearing the variant's
 * short name references the right diagnostic layer. execute2 first finds the variant's base
 * variant through its parent references. It then looks across all documents held by the data
 * storage for a flash part with the same short name and scans the layer references of that flash
 * part's first memory connector. A variant without patterns must have its base variant referenced
 * there (else message 1), and a variant with patterns must itself be referenced (else message 2).
 * Variants with no matching flash part are not checked.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.List;

import odx201.BASEVARIANT;
import odx201.DIAGLAYER;
import odx201.ECUVARIANT;
import odx201.FLASH;
import odx201.ODX;
import odx201.ODXLINK;
import odx201.PARENTREF;

import org.apache.xmlbeans.XmlObject;

/**
 * ECUVARIANT-PATTERNS
 */
@SuppressWarnings("all")
public final class BMW_OB_006 extends OdxRuleBmwDefaultFlash {
    private final static String RULE_NUMBER = "BMW_OB_006";
    private final static String RULE_GROUP = "BMW-Flash";
    private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_006() {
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
     * Command implementation for check routine - called for all standard check
     * rules.
     * 
     * @param odx
     * @param odxData
     * @param result
     * @param ruleLanguage
     */
    public void execute2(ODX odx, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage) {
        // For all Variants...
        XmlObject[] ecuvs = odx.selectPath("$this/DIAG-LAYER-CONTAINER/ECU-VARIANTS/ECU-VARIANT");
        for (XmlObject xmlObject : ecuvs) {
            ECUVARIANT ecuv = (ECUVARIANT) xmlObject;
            // Get basevariant...
            BASEVARIANT parent = null;
            // Only the first parent reference resolving to a BASEVARIANT is kept; when none does,
            // parent stays null and the base variant can never count as referenced.
            if (ecuv.isSetPARENTREFS()) {
                for (PARENTREF parentref : ecuv.getPARENTREFS().getPARENTREFList()) {
                    DIAGLAYER dl = (DIAGLAYER) odxData.getOdxProject().getLinkTarget(parentref);
                    if (dl instanceof BASEVARIANT) {
                        parent = (BASEVARIANT) dl;
                        break;
                    }
                }
            }
            boolean isBaseVariantReferenced = false;
            boolean isEcuVariantReferenced = false;
            boolean isFlashAvailable = false;
            // The search runs over getAllOdx rather than the project list used by execute, and
            // stops at the first flash part whose short name equals the variant's, compared
            // case-sensitively.
            for (ODX odxx : odxData.getAllOdx()) {
                if (odxx.isSetFLASH()) {
                    FLASH flash = odxx.getFLASH();
                    if (flash.getSHORTNAME().equals(ecuv.getSHORTNAME())) {
                        {
                            isFlashAvailable = true;
                            // Only the first connector is examined, and only when it has layer
                            // references; otherwise both referenced flags stay false.
                            if (odxx.getFLASH().isSetECUMEMCONNECTORS() && odxx.getFLASH().getECUMEMCONNECTORS().getECUMEMCONNECTORArray(0).isSetLAYERREFS()) {
                                List<ODXLINK> refs = odxx.getFLASH().getECUMEMCONNECTORS().getECUMEMCONNECTORArray(0).getLAYERREFS().getLAYERREFList();
                                for (ODXLINK ref : refs) {
                                    XmlObject target = odxData.getOdxProject().getLinkTarget(ref);
                                    // Targets are matched by object identity, so the resolved link
                                    // must be the same instance as the parent or the variant found
                                    // above.
                                    if (target != null && target == parent) {
                                        isBaseVariantReferenced = true;
                                    }
                                    if (target != null && target == ecuv) {
                                        isEcuVariantReferenced = true;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
            if (isFlashAvailable) {
                if (!ecuv.isSetECUVARIANTPATTERNS() && !isBaseVariantReferenced) {
                    writeMessage(RULE_NUMBER, 1, result, ruleLanguage, ecuv, ecuv.getSHORTNAME());
                }
                // Example: a variant with patterns whose first connector references only its base
                // variant gets message 2, while a pattern-less variant in the same setup passes.
                if (ecuv.isSetECUVARIANTPATTERNS() && !isEcuVariantReferenced) {
                    writeMessage(RULE_NUMBER, 2, result, ruleLanguage, ecuv, ecuv.getSHORTNAME());
                }
            }
        }
    }

    /**
     * Get the rule level of the current check, e.g.,warning or error
     * 
     * @return the rule level.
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
