/*
 * Checks, for each VEHICLE-INFO-SPEC in every ODX file, the short names of its VEHICLE-INFORMATION
 * entries. There must be at least two entries, and among them a pair where one name equals the
 * other plus "_DIRECT". With exactly two entries both orders are compared in place; with more,
 * checkNames is tried over every ordered pair until one matches. Messages 1, 2 and 3 report too
 * few entries, a mismatching pair, and no matching pair among many.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.List;

import odx201.ODX;
import odx201.VEHICLEINFORMATION;
import odx201.VEHICLEINFOSPEC;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_014 extends OdxRuleBmwDefaultFlash {

    private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$

    private static final String RULE_NUMBER = "BMW_OB_014"; //$NON-NLS-1$

    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_014() {
        super();
    }

    @Override
    public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        for (final ODX odx : storage.getOdxProject().getOdx()) {
            execute2(odx, storage, mq, lang);
        }
    }

    public void execute2(final ODX odx, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        // Files without a vehicle info spec are skipped, so the path query below runs only where
        // the spec is present.
        if (!odx.isSetVEHICLEINFOSPEC()) {
            return;
        }

        // $this/VEHICLE-INFO-SPEC
        final XmlObject[] vehicleInfoSpecsXmlObjects;
        {
            vehicleInfoSpecsXmlObjects = odx.selectPath("$this/VEHICLE-INFO-SPEC");
        }

        // iterate over VEHICLE-INFO-SPEC elements
        for (final XmlObject infoSpec : vehicleInfoSpecsXmlObjects) {
            final VEHICLEINFOSPEC vehicleInfoSpec = (VEHICLEINFOSPEC) infoSpec;
            final List<VEHICLEINFORMATION> vehInfos = vehicleInfoSpec.getVEHICLEINFORMATIONS()
                    .getVEHICLEINFORMATIONList();
            final int nrOfVins = vehInfos.size();
            // Zero entries also fall here and give message 1.
            if (nrOfVins < 2) {
                // less than two VEHICLE-INFORMATION elements
                writeMessage(RULE_NUMBER, 1, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
            } else if (nrOfVins == 2) {
                // exactly two, one name must be the other one plus "_DIRECT"
                if (!vehInfos.get(0).getSHORTNAME().equals(vehInfos.get(1).getSHORTNAME() + "_DIRECT")
                        && !vehInfos.get(1).getSHORTNAME().equals(vehInfos.get(0).getSHORTNAME() + "_DIRECT")) {
                    // Example: "CAN" and "CAN_DIRECT" pass in either order, while "CAN" and
                    // "CAN_DIRECT2" give message 2.
                    writeMessage(RULE_NUMBER, 2, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
                }
            } else {
                // more than two, at least one such pair must exist
                boolean found = false;
                // The !found test in both loop conditions ends the search at the first match.
                // Pairs with i equal to j are tried too but never match, since a name cannot equal
                // itself plus a suffix. Example: for A, B, B_DIRECT the match comes at i=1, j=2.
                for (int i = 0; !found && i < vehInfos.size(); i++) {
                    for (int j = 0; !found && j < vehInfos.size(); j++) {
                        found = checkNames(vehInfos.get(i), vehInfos.get(j));
                    }
                }
                if (!found) {
                    writeMessage(RULE_NUMBER, 3, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
                }
            }
        }
    }

    /**
     * Returns true when either short name is the other with "_DIRECT" appended; since both
     * directions are tested, argument order does not matter.
     */
    private boolean checkNames(final VEHICLEINFORMATION vehInfo1, final VEHICLEINFORMATION vehInfo2) {

        return vehInfo1.getSHORTNAME().equals(vehInfo2.getSHORTNAME() + "_DIRECT")
                || vehInfo2.getSHORTNAME().equals(vehInfo1.getSHORTNAME() + "_DIRECT");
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
    public boolean init() {
        // No state to prepare for this rule.
        return true;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getDescription(final String lang) {
        final String key = RULE_NUMBER + "-ld"; //$NON-NLS-1$
        // The description key is built as the rule number plus "-ld".
        return getRuleDescription(lang, key);
    }
}
