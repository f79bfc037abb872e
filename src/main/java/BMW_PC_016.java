/*
 * Reports message 1 for each catalog FILE whose path ends in a three-part version NNN_NNN_NNN in
 * which any part exceeds 255; execute2 does nothing.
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

public final class BMW_PC_016 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP	   = "BMW-Flash";
	private static final String RULE_NUMBER	   = "BMW_PC_016";
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;
	
	public boolean init() {
		return true;
	}
	
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang) {
		
		CATALOG cc = storage.getOdxProject().getCatalog();
		if(cc == null) {
			return; //cannot process CC because there is no CC
		}
		
		// $this//FILE reaches FILE elements at any depth below the catalog, not only under
		// ABLOCKS.
		XmlObject[] files = cc.selectPath("$this//FILE");
		for (XmlObject xmlObject : files) {
			FILE file = (FILE) xmlObject;
			String filepathname = file.getStringValue();
			Pattern p_version = Pattern.compile(".*[0-9]{3}_[0-9]{3}_[0-9]{3}$");
			Matcher m = p_version.matcher(filepathname);

			if (m.matches()) {
				
				// Since the pattern must match to the end, the last 11 characters are exactly the
				// three groups; example: "a.bin.256_000_001" gives 256, 0 and 1.
				String version = filepathname.substring(filepathname.length() - 11, filepathname.length());
				String major = version.substring(0, 3);
				String minor = version.substring(4, 7);
				String patch = version.substring(8, 11);
				
				int maj = Integer.valueOf(major);
				int min = Integer.valueOf(minor);
				int pat = Integer.valueOf(patch);
				
				boolean error = false;
				
				// The pattern allows each part up to 999, so any value from 256 up flags the file;
				// in the example, 256 trips this test.
				if (maj > 255) {
					error = true;
				}
				if (min > 255) {
					error = true;
				}
				if (pat > 255) {
					error = true;
				}
				
				if (error) {
					writeMessage(RULE_NUMBER, 1, mq, lang, file, filepathname);
				}
			}
		}
	}
	
	public void execute2(ODX odx, IOdxDataStorage storage, IMessageQueue mq, String lang) {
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
