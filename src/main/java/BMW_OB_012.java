/*
 * Checks, for each ODX file in the project that has a FLASH section, every ECU memory connector
 * against the ECU-MEM it references, so that each session of that memory is covered by exactly one
 * session description of the connector. execute hands each ODX of the project to execute2, which
 * resolves the memory by ID through the storage. Two per-connector sets, one of not yet matched
 * session names and one of names already matched, tell duplicate descriptions from unknown ones.
 * Findings go to the message queue as messages 1 to 4 under this rule number.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;

import odx201.ECUMEM;
import odx201.ECUMEMCONNECTOR;
import odx201.ODX;
import odx201.ODXLINK;
import odx201.SESSION;
import odx201.SESSIONDESC;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_012 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP = "BMW-Flash"; //$NON-NLS-1$

	private static final String RULE_NUMBER = "BMW_OB_012"; //$NON-NLS-1$

	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_OB_012() {
		super();
	}

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public void execute(final ODX notused, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {
		// The ODX argument is ignored; every ODX of the project is checked instead.
		for (final ODX odx : storage.getOdxProject().getOdx()) {
			execute2(odx, storage, mq, lang);
		}
	}

	public void execute2(final ODX odx, final IOdxDataStorage storage, final IMessageQueue mq, final String lang) {
		if (!odx.isSetFLASH()) {
			return;
		}
		// Both sets are created once per file and reused for each connector.
		final HashSet<String> session_SNs = new HashSet<String>();
		final HashSet<String> foundSessions = new HashSet<String>(); // to tell
		// duplicate
		// session
		// descriptions
		// from unknown ones
		for (final XmlObject xmlObject : odx.selectPath("$this/FLASH/ECU-MEM-CONNECTORS/ECU-MEM-CONNECTOR")) { //$NON-NLS-1$
			final ECUMEMCONNECTOR ecuMemCon = (ECUMEMCONNECTOR) xmlObject;
			final ODXLINK ecumemref = ecuMemCon.getECUMEMREF();
			final XmlObject target = storage.getElementByID(ecumemref);
			// A connector whose reference does not resolve to an ECU-MEM is skipped without any
			// message.
			if (target != null && target instanceof ECUMEM) {
				final ECUMEM ecuMem = (ECUMEM) target;
				// fill session description set with names of available sessions
				// for this memory connector
				session_SNs.clear();
				// Clearing both sets first keeps names from the previous connector out of this
				// one's result.
				foundSessions.clear();
				// Duplicate session short names in the memory collapse into one set entry.
				for (final SESSION session : ecuMem.getMEM().getSESSIONS().getSESSIONList()) {
					session_SNs.add(session.getSHORTNAME());
				}
				// if no session descriptions at all, abort checking for this
				// connector
				if (!ecuMemCon.isSetSESSIONDESCS()) {
					// Message 1 names the connector; with no descriptions there is nothing to
					// match, so messages 2 to 4 are not raised for it.
					writeMessage(RULE_NUMBER, 1, mq, lang, ecuMemCon, ecuMemCon.getSHORTNAME());
				} else {
					// check session description against session set
					for (final SESSIONDESC sessDesc : ecuMemCon.getSESSIONDESCS().getSESSIONDESCList()) {
						// remove succeeds only for the first match of a name. Example with
						// sessions {A, B} and descriptions A, A, C: the first A is removed and
						// recorded as found, the second A is then in foundSessions and gives
						// message 2, C is in neither set and gives message 3, and B stays behind
						// for message 4.
						if (!session_SNs.remove(sessDesc.getSESSIONSNREF().getSHORTNAME())) {
							// session name not in set (remove returned false),
							// hence the session was either referenced already
							// or does not exist
							if (foundSessions.contains(sessDesc.getSESSIONSNREF().getSHORTNAME())) {
								writeMessage(RULE_NUMBER, 2, mq, lang, sessDesc, sessDesc.getSHORTNAME());
							} else {
								writeMessage(RULE_NUMBER, 3, mq, lang, sessDesc, sessDesc.getSHORTNAME());
							}
						} else {
							// session name removed, available session was found
							foundSessions.add(sessDesc.getSESSIONSNREF().getSHORTNAME());
						}
					}
					// if non-empty, some sessions were not found
					if (!session_SNs.isEmpty()) {
						// The leftover names are sessions with no description, passed as the set's
						// text, such as "[B]".
						writeMessage(RULE_NUMBER, 4, mq, lang, ecuMemCon, session_SNs.toString());
					}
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
		// The key is the rule number plus "-ld", such as "BMW_OB_012-ld", and is resolved for the
		// given language.
		final String key = RULE_NUMBER + "-ld"; //$NON-NLS-1$
		return getRuleDescription(lang, key);
	}

}
