/*
 * Reports every DIAG-SERVICE, SINGLE-ECU-JOB and MULTIPLE-ECU-JOB in each ODX file, found at any
 * depth, that lacks a FUNCT-CLASS-REFS element, using messages 1, 2 and 3 respectively with the
 * element's short name. The three passes reuse one array variable and run one after the other, so
 * within a file all service messages come before job messages.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.DIAGSERVICE;
import odx201.MULTIPLEECUJOB;
import odx201.ODX;
import odx201.SINGLEECUJOB;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_020 extends OdxRuleBmwDefaultFlash {

    private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$
    private static final String RULE_NUMBER = "BMW_OB_020"; //$NON-NLS-1$
    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    public BMW_OB_020() {
        super();
    }

    @Override
    public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        for (final ODX odx : storage.getOdxProject().getOdx()) {
            // Each ODX of the project is checked, not the passed one.
            execute2(odx, storage, mq, lang);
        }
    }

    public void execute2(final ODX odx, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {

        // check all diag services
        XmlObject[] services = odx.selectPath("$this//DIAG-SERVICE");
        // The descendant path covers services at any depth, but only inside this one file.
        for (final XmlObject xmlObject : services) {
            final DIAGSERVICE service = (DIAGSERVICE) xmlObject;

            // Only whether FUNCT-CLASS-REFS is set is tested; the referenced functional classes
            // are not resolved.
            if (!service.isSetFUNCTCLASSREFS()) {
                writeMessage(RULE_NUMBER, 1, mq, lang, service, service.getSHORTNAME());
            }
        }

        // check all single ECU jobs
        services = odx.selectPath("$this//SINGLE-ECU-JOB");
        for (final XmlObject xmlObject : services) {
            final SINGLEECUJOB job = (SINGLEECUJOB) xmlObject;

            if (!job.isSetFUNCTCLASSREFS()) {
                // Message 2 is the single ECU job counterpart of message 1.
                writeMessage(RULE_NUMBER, 2, mq, lang, job, job.getSHORTNAME());
            }
        }

        // check all multiple ECU jobs
        services = odx.selectPath("$this//MULTIPLE-ECU-JOB");
        for (final XmlObject xmlObject : services) {
            final MULTIPLEECUJOB job = (MULTIPLEECUJOB) xmlObject;

            if (!job.isSetFUNCTCLASSREFS()) {
                // Message 3 covers multiple ECU jobs the same way.
                writeMessage(RULE_NUMBER, 3, mq, lang, job, job.getSHORTNAME());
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
        // The description key is the rule number plus "-ld".
        return getRuleDescription(lang, key);
    }

}
