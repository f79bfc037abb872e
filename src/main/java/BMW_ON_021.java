/*
 * Checks DOC-REVISION labels in each ODX of the project. For every DOC-REVISIONS element, execute2
 * walks its revisions and reports four kinds of problem. These are a repeated label (4), a missing
 * label (2), a label not of the form NNN.NNN.NNN (1), and a well-formed label with a part above
 * 255 (3).
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;

import odx201.DOCREVISION;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

public final class BMW_ON_021 extends OdxRuleBmwDefaultFlash {

	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_ON_021";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_ON_021() {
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
		XmlObject[] docRevisionParent;
		// If the path query throws, the whole document is skipped without any messages.
		try {
			docRevisionParent = odx.selectPath("$this//DOC-REVISIONS");
		} catch (Exception e) {
			return;
		}
		
		for (XmlObject xmlObject : docRevisionParent) {
			XmlObject[] docRevisions = xmlObject.selectPath("$this//DOC-REVISION");
			// A fresh set is created for each DOC-REVISIONS element, so repeats are only caught
			// within the same parent.
			HashSet<String> revisionSet = new HashSet<String>();

			for (XmlObject revision : docRevisions) {
				DOCREVISION docRevision = (DOCREVISION) revision;

				// A repeated label still goes through the format checks below, so it can also
				// raise message 1 or 3.
				if (docRevision.isSetREVISIONLABEL() && !revisionSet.add(docRevision.getREVISIONLABEL())) {
					writeMessage(RULE_NUMBER, 4, mq, lang, docRevision, docRevision.getREVISIONLABEL());
				}
				if (!docRevision.isSetREVISIONLABEL())
					writeMessage(RULE_NUMBER, 2, mq, lang, docRevision);
				else {
					if (!docRevision.getREVISIONLABEL().matches("\\d{3}\\.\\d{3}\\.\\d{3}"))
						writeMessage(RULE_NUMBER, 1, mq, lang, docRevision);
					else {
						String label = docRevision.getREVISIONLABEL();
						// The regex guarantees the digits sit at offsets 0-2, 4-6 and 8-10. For
						// example, 001.002.300 parses to 1, 2 and 300, and the patch value above
						// 255 gives message 3.
						int major = Integer.parseInt(label.substring(0, 3));
						int minor = Integer.parseInt(label.substring(4, 7));
						int patch = Integer.parseInt(label.substring(8));
						if (major > 255 || minor > 255 || patch > 255)
							writeMessage(RULE_NUMBER, 3, mq, lang, docRevision);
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
