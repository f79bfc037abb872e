/*
 * Checks each COMPARAM-SPEC of every ODX file for comparams named by a fixed list of twelve short
 * names. A spec without a COMPARAMS element gets message 1. Otherwise the names found in it are
 * removed from a set of the needed names, and any that remain are reported in message 2 together
 * with the spec's short name.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import odx201.COMPARAM;
import odx201.COMPARAMSPEC;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_017 extends OdxRuleBmwDefaultFlash {

    private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$

    private static final String RULE_NUMBER = "BMW_OB_017"; //$NON-NLS-1$

    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_017() {
        super();
    }

    @Override
    public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        for (final ODX odx : storage.getOdxProject().getOdx()) {
            execute2(odx, storage, mq, lang);
        }
    }

    public void execute2(final ODX odx, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        if (!odx.isSetCOMPARAMSPEC()) {
            return;
        }

        // $this/COMPARAM-SPEC
        final XmlObject[] comParamSpecsXmlObjects;
        {
            // Runs only when the file has a comparam spec, as checked just above.
            comParamSpecsXmlObjects = odx.selectPath("$this/COMPARAM-SPEC");
        }

        // build up list of mandatory comparams

        final List<String> cpList = Arrays.asList(new String[] { "ISO14229", "PROGRAMMING", "CODING", "NGSC",
                "SECURITY", "SWT", "ACTIVE_SIGNALING", "DIAG_ADDRESS", "FLASH_WRITE_SPEED", "BUS_SPEED",
                "BUS_CHANNELS", "BUS" });

        // Copied into a HashSet because the list from Arrays.asList is fixed-size and would reject
        // remove.
        final HashSet<String> neededComParams = new HashSet<String>(cpList);

        // iterate over COMPARAM-SPEC elements
        for (final XmlObject paramSpec : comParamSpecsXmlObjects) {
            final COMPARAMSPEC comParamSpec = (COMPARAMSPEC) paramSpec;

            // A spec without COMPARAMS gets only message 1, never message 2.
            if (!comParamSpec.isSetCOMPARAMS()) {
                writeMessage(RULE_NUMBER, 1, mq, lang, comParamSpec, comParamSpec.getSHORTNAME());
            } else {
                final List<COMPARAM> comParams = comParamSpec.getCOMPARAMS().getCOMPARAMList();

                // remove existing params from list
                for (final COMPARAM comParam : comParams) {
                    // Removing a name that is not in the set does nothing, so extra or repeated
                    // comparams have no effect.
                    neededComParams.remove(comParam.getSHORTNAME());
                }

                if (!neededComParams.isEmpty()) {
                    // Example: a spec holding all needed names except SWT and BUS gets message 2
                    // with those two names, in the set's own order, such as "[SWT, BUS]".
                    writeMessage(RULE_NUMBER, 2, mq, lang, comParamSpec, comParamSpec.getSHORTNAME(),
                            neededComParams.toString());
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
    public boolean init() {
        // Nothing to set up; the needed names are built inside execute2.
        return true;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getDescription(final String lang) {
        final String key = RULE_NUMBER + "-ld"; //$NON-NLS-1$
        // Looks up the text under the rule number plus "-ld".
        return getRuleDescription(lang, key);
    }

}
