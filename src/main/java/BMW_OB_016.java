/*
 * Checks, in each ODX file that has a vehicle info spec, every LOGICAL-LINK whose short name
 * starts with "BUS_" or "DIRECT_BUS_", requiring that its comparam references resolve to comparams
 * named BUS, BUS_CHANNELS and BUS_SPEED. init fills the set of these names, so it must run before
 * execute. A link missing any of them is reported once, with the set of missing names.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;
import java.util.List;

import odx201.COMPARAM;
import odx201.LINKCOMPARAMREF;
import odx201.LOGICALLINK;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_016 extends OdxRuleBmwDefaultFlash {

    private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$

    private static final String RULE_NUMBER = "BMW_OB_016"; //$NON-NLS-1$

    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    /**
     * Stays null until init runs; execute2 copies it, so it relies on that order.
     */
    HashSet<String> mandatoryCPs = null;

    public BMW_OB_016() {
        super();
    }

    @Override
    public boolean init() {
        // Rebuilt from scratch on each init call.
        mandatoryCPs = new HashSet<String>();
        mandatoryCPs.add("BUS");
        mandatoryCPs.add("BUS_CHANNELS");
        mandatoryCPs.add("BUS_SPEED");
        return true;
    }

    @Override
    public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {
        for (final ODX odx : storage.getOdxProject().getOdx()) {
            execute2(odx, storage, mq, lang);
        }
    }

    public void execute2(final ODX odx, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        if (!odx.isSetVEHICLEINFOSPEC()) {
            return;
        }

        // The descendant path finds links at any depth inside the vehicle info spec.
        final XmlObject[] logicalLinks = odx.getVEHICLEINFOSPEC().selectPath("$this//LOGICAL-LINK");

        for (final XmlObject link : logicalLinks) {
            final LOGICALLINK logicalLink = (LOGICALLINK) link;

            final String linkName = logicalLink.getSHORTNAME();

            // Links with other names, such as "ETH_1", are not checked.
            if (linkName.startsWith("BUS_") || linkName.startsWith("DIRECT_BUS_")) {

                // check, if link contains the proper set of (sub-)comparams

                final HashSet<String> foundCPs = new HashSet<String>();

                // iterate over LINKCOMPARAMREF elements
                if (logicalLink.isSetLINKCOMPARAMREFS()) {
                    // A link without comparam references keeps an empty found set, so all three
                    // names are reported.
                    final List<LINKCOMPARAMREF> refs = logicalLink.getLINKCOMPARAMREFS().getLINKCOMPARAMREFList();

                    for (final LINKCOMPARAMREF ref : refs) {
                        XmlObject target = storage.getElementByID(ref);

                        // Unresolved references and targets that are not comparams fail this test;
                        // they are ignored and so count as missing.
                        if (target instanceof COMPARAM) {
                            final COMPARAM cp = (COMPARAM) target;

                            foundCPs.add(cp.getSHORTNAME());
                        }
                    }
                }

                // check for omitted comparams

                final HashSet<String> missingComParams = new HashSet<String>(mandatoryCPs);
                // Example: found {BUS, OTHER} leaves {BUS_CHANNELS, BUS_SPEED} to report.
                missingComParams.removeAll(foundCPs);

                if (!missingComParams.isEmpty()) {
                    // The set itself is passed as the message argument.
                    writeMessage(RULE_NUMBER, 1, mq, lang, logicalLink, missingComParams);
                }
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
        // Uses the rule number plus "-ld" as the description key.
        return super.getRuleDescription(lang, key);
    }

}
