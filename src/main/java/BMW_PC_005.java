/*
 * Requires each ECU-MEM-CONNECTOR in a FLASH to reference exactly one ECU variant through its
 * layer refs, for every ODX of the project. Documents are skipped if they have no FLASH, have no
 * ECU-MEM-CONNECTORS, or have a FLASH short name containing GENERIC. Each connector gets message 2
 * when it has no layer refs or none of them resolves to an ECUVARIANT, and message 1 when more
 * than one does.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.ECUMEMCONNECTOR;
import odx201.ECUVARIANT;
import odx201.FLASH;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

public final class BMW_PC_005 extends OdxRuleBmwDefaultFlash {

	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_PC_005";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_PC_005() {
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
		if (!odx.isSetFLASH())
			return;
		// contains is case-sensitive, so a name containing generic in lower case is still checked.
		if (odx.getFLASH().getSHORTNAME().contains("GENERIC"))
			return;
		
		FLASH flash = odx.getFLASH();
		if (!flash.isSetECUMEMCONNECTORS())
			return;
		for (int i = 0; i < flash.getECUMEMCONNECTORS().sizeOfECUMEMCONNECTORArray(); i++) {
			ECUMEMCONNECTOR connector = flash.getECUMEMCONNECTORS().getECUMEMCONNECTORArray(i);
			if (!connector.isSetLAYERREFS()) 
				writeMessage(RULE_NUMBER, 2, mq, lang, connector, connector.getSHORTNAME());
			else {
				int evCounter = 0;
				// Layer refs that resolve to any other type are ignored by the count.
				for (int layerIndex = 0; layerIndex < connector.getLAYERREFS().sizeOfLAYERREFArray(); layerIndex++) {
					XmlObject layer = storage.getElementByID(connector.getLAYERREFS().getLAYERREFArray(layerIndex));
					if (layer instanceof ECUVARIANT)
						evCounter++;
				}
				// Example: refs to a base variant and two ECU variants give a count of 2 and
				// message 1; a ref to the base variant alone gives 0 and message 2.
				if (evCounter > 1) 
					writeMessage(RULE_NUMBER, 1, mq, lang, connector, connector.getSHORTNAME());
				else if (evCounter == 0) 
					writeMessage(RULE_NUMBER, 2, mq, lang, connector, connector.getSHORTNAME());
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
