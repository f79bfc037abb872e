/*
 * Checks the info components of every VEHICLE-INFO-SPEC in each ODX of the project. A spec without
 * INFO-COMPONENTS gets message 1 and no further checks. Otherwise execute2 scans all components
 * once, flagging each OEM with a wrong short name (4) and each MODEL-YEAR with a malformed one
 * (5). Afterwards it reports a missing OEM (2) or a missing MODEL-YEAR (3) on the spec itself.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.INFOCOMPONENT;
import odx201.MODELYEAR;
import odx201.ODX;
import odx201.OEM;
import odx201.VEHICLEINFOSPEC;

import org.apache.xmlbeans.XmlObject;

public final class BMW_ON_004 extends OdxRuleBmwDefaultFlash {

	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_ON_004";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_ON_004() {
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
		for (XmlObject infoSpec : vehicleInfoSpecs) {
			VEHICLEINFOSPEC vehicleInfoSpec = (VEHICLEINFOSPEC) infoSpec;
			if (vehicleInfoSpec.isSetINFOCOMPONENTS() == false)
				writeMessage(RULE_NUMBER, 1, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
			else {
				// The flags are set in the loop and checked after it, so an absence is reported
				// once per spec rather than once per component.
				boolean foundOEM = false;
				boolean foundModelYear = false;
				INFOCOMPONENT[] infoComponents = vehicleInfoSpec.getINFOCOMPONENTS().getINFOCOMPONENTList().toArray(new INFOCOMPONENT[0]);
				for (INFOCOMPONENT infoComponent : infoComponents) {
					// Every OEM is checked, so two OEM components with wrong names yield two
					// messages 4.
					if (infoComponent instanceof OEM) {
						foundOEM = true;
						OEM oem = (OEM) infoComponent;
						// The OEM short name must equal the fixed expected string exactly,
						// including case.
						if (!oem.getSHORTNAME().equals("BMW"))
							writeMessage(RULE_NUMBER, 4, mq, lang, infoComponent);
					}
					if (infoComponent instanceof MODELYEAR) {
						foundModelYear = true;
						MODELYEAR modelYear = (MODELYEAR) infoComponent;
						// Uses the same accepted forms as the spec short-name rule: four
						// upper-case letters or digits, optionally followed by _NN_NN_NNN. For
						// example, M123 and M123_01_02_003 pass.
						if (!modelYear.getSHORTNAME().matches("[A-Z0-9]{4}_\\d{2}_\\d{2}_\\d{3}$") 
								&& !modelYear.getSHORTNAME().matches("[A-Z0-9]{4}$"))
							writeMessage(RULE_NUMBER, 5, mq, lang, infoComponent);
					}
				}
				if (foundOEM == false)
					writeMessage(RULE_NUMBER, 2, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
				if (foundModelYear == false)
					writeMessage(RULE_NUMBER, 3, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
			}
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
