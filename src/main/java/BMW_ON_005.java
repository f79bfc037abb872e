/*
 * Requires every VEHICLE-INFO-SPEC in each ODX of the project to carry two VEHICLE-INFORMATION
 * entries named after it. One must have exactly the spec's short name, and the other that name
 * plus "_DIRECT". execute2 scans the spec's entries once, setting a flag for each name it finds,
 * and reports message 1 or 2 for whichever is absent.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.List;

import odx201.ODX;
import odx201.VEHICLEINFORMATION;
import odx201.VEHICLEINFOSPEC;

import org.apache.xmlbeans.XmlObject;

public final class BMW_ON_005 extends OdxRuleBmwDefaultFlash{

	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_ON_005";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_ON_005() {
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
		XmlObject[] vehicleInfoSpecs = odx.selectPath("$this//VEHICLE-INFO-SPEC");
		for(XmlObject infoSpec : vehicleInfoSpecs) {
			VEHICLEINFOSPEC vehicleInfoSpec = (VEHICLEINFOSPEC) infoSpec;
			List<VEHICLEINFORMATION> vehicleInformations = vehicleInfoSpec.getVEHICLEINFORMATIONS().getVEHICLEINFORMATIONList();
			// Both flags start false for each spec, so an empty VEHICLE-INFORMATIONS list yields
			// both messages.
			boolean foundGwAccess = false;
			boolean foundDirectAccess = false;
			for (VEHICLEINFORMATION vehicleInformation : vehicleInformations) {
				// Example: for a spec named G070, the entries G070 and G070_DIRECT satisfy both
				// checks; G070_direct does not, because equals is case-sensitive.
				if (vehicleInformation.getSHORTNAME().equals(vehicleInfoSpec.getSHORTNAME())) 
					foundGwAccess = true;
				if (vehicleInformation.getSHORTNAME().equals(vehicleInfoSpec.getSHORTNAME() + "_DIRECT")) 
					foundDirectAccess = true;
			}
			// The two checks are independent, so a spec may get message 1, message 2 or both.
			if (!foundGwAccess)
				writeMessage(RULE_NUMBER, 1, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
			if (!foundDirectAccess)
				writeMessage(RULE_NUMBER, 2, mq, lang, vehicleInfoSpec, vehicleInfoSpec.getSHORTNAME());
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
