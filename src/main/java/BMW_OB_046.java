/*
 * Works on the whole project in one call instead of file by file. It gathers the LOGICAL-LINK
 * elements of all ODX files that have a vehicle info spec, and the base variants among the
 * project's diagnostic layers. It then scans the links for each base variant, so the work grows
 * with links times base variants. A base variant is counted as referenced when its ID equals the
 * IDREF of some link's BASE-VARIANT-REF.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import odx201.BASEVARIANT;
import odx201.DIAGLAYER;
import odx201.LOGICALLINK;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

/**
 * Reports base variants that are not referenced by any LOGICAL-LINK.
 */
public final class BMW_OB_046 extends OdxRuleBmwDefaultFlash {

    private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$

    private static final String RULE_NUMBER = "BMW_OB_046"; //$NON-NLS-1$

    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        // Get all LogicalLinks in all ODX-Files
        final ArrayList<XmlObject> logLinks = new ArrayList<>();
        final ODX[] odxArray = storage.getAllOdx();
        XmlObject logLinksTmp[];
        for (final ODX odxTmp : odxArray) {
            // Files without a vehicle info spec add no links.
            if (odxTmp.getVEHICLEINFOSPEC() != null) {
                logLinksTmp = odxTmp.selectPath("$this//LOGICAL-LINK");
                Collections.addAll(logLinks, logLinksTmp);
            }
        }

        // Get all base variants in all ODX-files
        final DIAGLAYER[] layers = storage.getOdxProject().getDiagLayer();
        // A set, so a layer object listed twice is checked and reported only once.
        final HashSet<DIAGLAYER> bvs = new HashSet<>();
        for (final DIAGLAYER layer : layers) {
            if (layer instanceof BASEVARIANT) {
                bvs.add(layer);
            }
        }
        BASEVARIANT bv;

        // HashSet iteration order is unspecified, so the order of messages may differ between
        // runs.
        for (final Iterator<DIAGLAYER> it = bvs.iterator(); it.hasNext();) {

            // take a base variant from the set
            bv = (BASEVARIANT) it.next();

            // search the LOGICAL-LINK list
            boolean found = false;
            for (final XmlObject logLink : logLinks) {
                final LOGICALLINK link = (LOGICALLINK) logLink;
                // Links without a base variant reference are skipped. Example: a base variant with
                // ID "BV_1" counts as found once a link's reference has IDREF "BV_1".
                if (link.isSetBASEVARIANTREF() && bv.getID().equals(link.getBASEVARIANTREF().getIDREF())) {
                    found = true;
                    // One referencing link is enough, so the scan stops there.
                    break;
                }
            }
            if (!found) {
                // Message 1 names the base variant no link references.
                writeMessage(RULE_NUMBER, 1, mq, lang, bv, bv.getSHORTNAME());
            }
        }
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public EnumSeverity getLevel() {
        return RULE_SEVERITY;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getRuleGroupName() {
        return RULE_GROUP;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getDescription(final String lang) {
        final String key = RULE_NUMBER + "-ld"; //$NON-NLS-1$
        // Resolves the description under the rule number plus "-ld".
        return getRuleDescription(lang, key);
    }
}
