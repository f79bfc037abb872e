/*
 * Checks the naming of each catalog FILE outside doc folders: the text between the first and
 * second '.' must be only lowercase letters or hyphens (message 1), and everything before the
 * first '.' may hold only letters, digits, underscores and '/' (message 2).
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import odx201.ODX;
import odx201.cc.CATALOG;
import odx201.cc.FILE;

import org.apache.xmlbeans.XmlObject;

public final class BMW_PC_017 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP	   = "BMW-Flash";
	private static final String RULE_NUMBER	   = "BMW_PC_017";
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;
	
	public boolean init() {
		return true;
	}
	
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang) {
		
		CATALOG cc = storage.getOdxProject().getCatalog();
		if(cc == null) {
			return; //cannot process CC because there is no CC
		}
		
		XmlObject[] files = cc.selectPath("$this//FILE");
		for (XmlObject xmlObject : files) {
			FILE file = (FILE) xmlObject;
			String filepathname = file.getStringValue();
			// skip document files
			if (filepathname.contains("/doc/") || filepathname.contains("\\doc\\")) {
				continue;
			}
			// Example: "flash/ECU_1.bin.001_002_003" splits into "flash/ECU_1" and extension
			// "bin"; a path with no '.' gives an empty extension, which the * in the pattern
			// accepts.
			int firstDot = filepathname.indexOf('.');
			String beforeExtension = (firstDot >= 0) ? filepathname.substring(0, firstDot) : filepathname;
			//take the part between the first and the second '.' as extension
			String extension = filepathname.substring(beforeExtension.length());
			if (extension.startsWith(".")) {
				extension = extension.substring(1);
				if (extension.indexOf('.') > 0) {
					extension = extension.substring(0, extension.indexOf('.'));
				}
			}
			// Uppercase letters, digits or underscores in the extension fail this pattern, for
			// example "BIN" or "hex2".
			Pattern p_ext = Pattern.compile("[a-z\\-]*");
			Matcher m1 = p_ext.matcher(extension);
			if (!m1.matches()) {
				writeMessage(RULE_NUMBER, 1, mq, lang, file, filepathname);
			}
			//check everything before the first '.'
			Pattern p_allowedChar = Pattern.compile("[A-Za-z0-9_\\/]*");
			Matcher m2 = p_allowedChar.matcher(beforeExtension);
			if (!m2.matches()) {
				writeMessage(RULE_NUMBER, 2, mq, lang, file, filepathname);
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
