/*
 * Enforces consistent naming along the chain from session description to session, data block and
 * flash data in the FLASH part of each ODX of the project. For each ECU-MEM-CONNECTOR with
 * SESSION-DESCS, execute2 resolves the connector's ECU-MEM and indexes that memory's sessions by
 * short name. For each session description that matches a session, it compares short names and
 * checks that long names are present (message 7 otherwise) and equal to the short name. The walk
 * continues to the data block and its flash data only while each reference resolves to the
 * expected type.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashMap;
import java.util.List;

import odx201.DATABLOCK;
import odx201.ECUMEM;
import odx201.ECUMEMCONNECTOR;
import odx201.FLASHDATA;
import odx201.ODX;
import odx201.ODXLINK;
import odx201.SESSION;
import odx201.SESSIONDESC;

import org.apache.xmlbeans.XmlObject;

public final class BMW_ON_025 extends OdxRuleBmwDefaultFlash{
	
	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_ON_025";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_ON_025() {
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
		
		// The single slashes mean only connectors directly under FLASH/ECU-MEM-CONNECTORS are
		// visited.
		XmlObject[] ecuMemCons = odx.selectPath("$this/FLASH/ECU-MEM-CONNECTORS/ECU-MEM-CONNECTOR");		
		HashMap<String, SESSION> sessTable = new HashMap<String, SESSION>();

		for (XmlObject memCon : ecuMemCons) {
			ECUMEMCONNECTOR ecuMemCon = (ECUMEMCONNECTOR) memCon;
			if (ecuMemCon.isSetSESSIONDESCS()) {
				XmlObject target = storage.getElementByID(ecuMemCon.getECUMEMREF());
				if (target != null && target instanceof ECUMEM) {
					ECUMEM ecumem = (ECUMEM) target;
					// The table is cleared for each connector, so lookups only see the sessions of
					// the memory this connector references. If two sessions share a short name,
					// the last one is kept.
					sessTable.clear();
					for (SESSION value : ecumem.getMEM().getSESSIONS().getSESSIONList())
						sessTable.put(value.getSHORTNAME(), value);

					for (SESSIONDESC sessDesc : ecuMemCon.getSESSIONDESCS().getSESSIONDESCList()) {
						// Session descriptions whose SESSION-SNREF names no session of that memory
						// are skipped without a message.
						if (sessTable.containsKey(sessDesc.getSESSIONSNREF().getSHORTNAME())) {
							SESSION session = sessTable.get(sessDesc.getSESSIONSNREF().getSHORTNAME());
							if (!session.getSHORTNAME().equals(sessDesc.getSHORTNAME()))
								writeMessage(RULE_NUMBER, 1, mq, lang, sessDesc, sessDesc.getSHORTNAME(), session.getSHORTNAME());
							if (session.isSetLONGNAME()) {
								if (!session.getLONGNAME().getStringValue().equals(session.getSHORTNAME()))
									writeMessage(RULE_NUMBER, 2, mq, lang, session, session.getSHORTNAME());
							} else
								writeMessage(RULE_NUMBER, 7, mq, lang, session);
							if (sessDesc.isSetLONGNAME()) {
								if (!sessDesc.getLONGNAME().getStringValue().equals(sessDesc.getSHORTNAME()))
									writeMessage(RULE_NUMBER, 8, mq, lang, sessDesc, sessDesc.getSHORTNAME());

							} else
								writeMessage(RULE_NUMBER, 7, mq, lang, sessDesc);

							List<ODXLINK> dbrefs = session.getDATABLOCKREFS().getDATABLOCKREFList();
							// Only the first DATABLOCK-REF of the session is followed.
							XmlObject targetDB = storage.getElementByID(dbrefs.get(0));
							// continue moves on to the next session description, skipping the
							// data-block and flash-data checks for this one.
							if (!(targetDB instanceof DATABLOCK)) 
								continue;
							DATABLOCK dblock = (DATABLOCK) targetDB;
							if (!session.getSHORTNAME().equals(dblock.getSHORTNAME()))
								writeMessage(RULE_NUMBER, 3, mq, lang, dblock, session.getSHORTNAME(), dblock.getSHORTNAME());
							if (dblock.isSetLONGNAME()) {
								if (!dblock.getLONGNAME().getStringValue().equals(dblock.getSHORTNAME()))
									writeMessage(RULE_NUMBER, 4, mq, lang, dblock, dblock.getSHORTNAME());
							} else 
								writeMessage(RULE_NUMBER, 7, mq, lang, dblock);

							ODXLINK fdataref = dblock.getFLASHDATAREF();
							XmlObject targetFD = storage.getElementByID(fdataref);
							if (!(targetFD instanceof FLASHDATA)) 
								continue;	
							FLASHDATA fdata = (FLASHDATA) targetFD;
							// Example: session S1 with data block S1 and flash data FD1 passes the
							// message 3 check but raises message 5 with S1 and FD1.
							if (!session.getSHORTNAME().equals(fdata.getSHORTNAME()))
								writeMessage(RULE_NUMBER, 5, mq, lang, fdata, session.getSHORTNAME(), fdata.getSHORTNAME());
							if (fdata.isSetLONGNAME()) {
								if (!fdata.getLONGNAME().getStringValue().equals(fdata.getSHORTNAME()))
									writeMessage(RULE_NUMBER, 6, mq, lang, fdata, fdata.getSHORTNAME());
							} else 
								writeMessage(RULE_NUMBER, 7, mq, lang, fdata);
						}
					}
				}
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
