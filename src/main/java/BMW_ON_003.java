/*
 * Validates the short name of every VEHICLE-INFO-SPEC in each ODX of the project. execute runs
 * execute2 once per document, and execute2 reports message 1 for each spec whose name matches
 * neither accepted pattern.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.ODX;
import odx201.VEHICLEINFOSPEC;

import org.apache.xmlbeans.XmlObject;

public final class BMW_ON_003 extends OdxRuleBmwDefaultFlash{
	
	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_ON_003";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_ON_003() {
		super();
	}

	public boolean init() {
		return true;
	}

	public void execute(final ODX notused2, final IOdxDataStorage storage,
			final IMessageQueue mq, final String lang) {
		for (final ODX odx : storage.getOdxProject().getOdx()) {
			execute2(odx, storage, mq, lang);
		}
	}
	
	public void execute2(final ODX odx, final IOdxDataStorage storage,
			final IMessageQueue mq, final String lang) {

		// check
		XmlObject[] vehicleInfoSpecs = odx.selectPath("$this//VEHICLE-INFO-SPEC");
		for(XmlObject infoSpec : vehicleInfoSpecs) {
			VEHICLEINFOSPEC vehicleInfoSpec = (VEHICLEINFOSPEC) infoSpec;
			// matches() requires the whole name to fit: four upper-case letters or digits,
			// optionally followed by _NN_NN_NNN digits. For example, F001 and F001_12_34_567 pass,
			// while f001 and F001_12 fail.
			if (!vehicleInfoSpec.getSHORTNAME().matches("[A-Z0-9]{4}_\\d{2}_\\d{2}_\\d{3}$")
					&& !vehicleInfoSpec.getSHORTNAME().matches("[A-Z0-9]{4}$"))
				writeMessage(RULE_NUMBER, 1, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
		}
	}


	@Override
	public EnumSeverity getLevel() {
		return RULE_SEVERITY;
	}

	public String getRuleGroupName() {
		return RULE_GROUP;
	}

	public String getDescription(final String lang) {
		String key = RULE_NUMBER + "-ld";
		return getRuleDescription(lang, key);
	}
}
