/*
 * Checks, for each ABLOCK in the catalog, that its short name equals the name of its FILE after
 * the leading path segment, any trailing version suffix or tag and the extension before them are
 * removed and separators become underscores; a mismatch writes message 1.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.ODX;
import odx201.cc.ABLOCK;
import odx201.cc.CATALOG;
import odx201.cc.FILE;

public final class BMW_PC_009 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP	   = "BMW-Flash";
	private static final String RULE_NUMBER	   = "BMW_PC_009";
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;
	
	public boolean init() {
		return true;
	}
	
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang) {
		
		CATALOG cc = storage.getOdxProject().getCatalog();
		if(cc == null) {
			return; //cannot process CC because there is no CC
		}
		
		if (cc.isSetABLOCKS()) {
			for (ABLOCK ablock : cc.getABLOCKS().getABLOCKList()) {
				if(!ablock.isSetFILES()) {
					continue;
				}
				FILE[] files = ablock.getFILES().getFILEList().toArray(new FILE[0]);
				// ABLOCKs that list more than one FILE are not compared.
				if (files.length > 1) {
					continue;
				}
				String filename = files[0].getStringValue();
				// Drops everything up to and including the first '/'; with no '/', indexOf gives
				// -1 and the whole string is kept.
				filename = filename.substring(filename.indexOf('/') + 1, filename.length());
				
				// Example: "ECU.bin.001_002_003-tag" matches the second pattern; cutting at the
				// last '-' gives "ECU.bin.001_002_003", and cutting at the last '.' then gives
				// "ECU.bin"; without a '.' the name is kept as cut at the '-'.
				if (filename.matches(".*[0-9]{3}_[0-9]{3}_[0-9]{3}(-[0-9]{3}_[0-9]{3}_[0-9]{3}-[A-Za-z0-9_\\.]*){1}") ||
					filename.matches(".*[0-9]{3}_[0-9]{3}_[0-9]{3}(-[A-Za-z0-9_\\.]*){1}")) {
					filename = filename.substring(0, filename.lastIndexOf("-"));
					if (filename.indexOf('.') >= 0) {
						filename = filename.substring(0, filename.lastIndexOf('.'));
					}
				}
				else if (filename.matches(".*\\.[0-9]{3}_[0-9]{3}_[0-9]{3}")) {
					filename = filename.substring(0, filename.lastIndexOf('.'));
				}
				filename = filename.replaceAll("[/\\.\\-\\\\]","_");
				
				if(!ablock.getSHORTNAME().equals(filename)) {
					writeMessage(RULE_NUMBER, 1, mq, lang, ablock);
				}
			}
		}
	}

	@Override
	public EnumSeverity getLevel() {
		return RULE_SEVERITY;
	}
	
	public String getRuleGroupName() {
		return (RULE_GROUP);
	}

	public String getDescription(String lang) {
		String key = RULE_NUMBER + "-ld";
		return getRuleDescription(lang, key);
	}
}
