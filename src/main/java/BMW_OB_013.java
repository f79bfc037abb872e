/*
 * Checks the layer references of every ECU memory connector in each ODX file that has a FLASH
 * section with memory connectors. A connector must have layer references, at most one of them may
 * resolve to an ECU variant, the rest must be base variants, and no ECU variant may be referenced
 * a second time within the file. References that do not resolve to a diagnostic layer are ignored.
 * Messages 1 to 4 report these cases, each on the connector.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;
import java.util.Set;

import odx201.BASEVARIANT;
import odx201.DIAGLAYER;
import odx201.ECUMEMCONNECTOR;
import odx201.ECUVARIANT;
import odx201.FLASH;
import odx201.ODX;
import odx201.ODXLINK;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_013 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$

	private static final String RULE_NUMBER = "BMW_OB_013"; //$NON-NLS-1$

	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_OB_013() {
		super();
	}

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {
		for (final ODX odx : storage.getOdxProject().getOdx()) {
			execute2(odx, storage, mq, lang);
		}
	}

	public void execute2(final ODX odx, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {
		if (!odx.isSetFLASH()) {
			return;
		}
		final FLASH flash = odx.getFLASH();
		if (!flash.isSetECUMEMCONNECTORS()) {
			return;
		}
		// iterate over all memory connectors
		final Set<String> refEcuVariants = new HashSet<String>();
		for (final ECUMEMCONNECTOR ecuMemConnector : flash.getECUMEMCONNECTORS().getECUMEMCONNECTORList()) {
			// no references at all
			if (!ecuMemConnector.isSetLAYERREFS()) {
				writeMessage(RULE_NUMBER, 1, mq, lang, ecuMemConnector, ecuMemConnector.getSHORTNAME());
			} else {
				// iterate over included layer refs
				int nEcuVars = 0;
				for (final ODXLINK ref : ecuMemConnector.getLAYERREFS().getLAYERREFList()) {
					final XmlObject target = storage.getElementByID(ref);
					if (target != null && target instanceof DIAGLAYER) {
						if (target instanceof ECUVARIANT) {
							// ECU variant layer itself
							nEcuVars++;
							final String sn = ((ECUVARIANT) target).getSHORTNAME();
							// Example: connectors C1 and C2 both reference ECU variant V; C1 adds
							// V, C2 finds it and gets message 3 naming V.
							if (refEcuVariants.contains(sn)) {
								writeMessage(RULE_NUMBER, 3, mq, lang, ecuMemConnector, sn);
							} else {
								refEcuVariants.add(sn);
							}
						} else if (!(target instanceof BASEVARIANT)) {
							// neither ECU variant nor base variant
							writeMessage(RULE_NUMBER, 4, mq, lang, ecuMemConnector);
						}
					}
				}
				// report references on multiple ECU variants
				if (nEcuVars > 1) {
					writeMessage(RULE_NUMBER, 2, mq, lang, ecuMemConnector, ecuMemConnector.getSHORTNAME());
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
		return super.getRuleDescription(lang, key);
	}

}
