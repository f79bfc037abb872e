/*
 * Checks that each PROG-CODE in each ODX of the project has syntax JAR and a matching versioned
 * jar in a javajobs folder of the ZIP. execute fills jarFiles from the ZIP entries and then runs
 * execute2 for each ODX, so execute2 relies on execute having run first.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import odx201.ODX;
import odx201.PROGCODE;
import odx201.cc.CATALOG;

import org.apache.xmlbeans.XmlObject;

public final class BMW_PC_014 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP	   = "BMW-Flash";
	private static final String RULE_NUMBER	   = "BMW_PC_014";
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;
	/**
	 * Names of ZIP entries under a javajobs folder; rebuilt at each execute call and read by
	 * execute2.
	 */
	private Set<String> jarFiles = new HashSet<>();
	
	public boolean init() {
		return true;
	}
	
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang) {
		
		CATALOG cc = storage.getOdxProject().getCatalog();
		if(cc == null) {
			return; //cannot process CC because there is no CC
		}
		
		//Cache all javajob jar files
		Set<ZipEntry> zip_files = storage.getZipEntries();
		jarFiles = new HashSet<>();
		// A separator is needed on both sides, so "pkg/javajobs/a.jar" matches while a top-level
		// "javajobs/a.jar" does not.
		Pattern jarpath = Pattern.compile(".*[/\\\\]javajobs[/\\\\].*");
		for (ZipEntry zipFile : zip_files) {
			String file = zipFile.getName();
			Matcher m = jarpath.matcher(file);
			if (m.matches()) {
				jarFiles.add(file);
			}
		}
		for (ODX odx : storage.getOdxProject().getOdx()) {
			execute2(odx, storage, mq, lang);
		}
	}

	public void execute2(ODX odx, IOdxDataStorage storage, IMessageQueue mq, String lang) {
		XmlObject[]				progCodes 	= odx.selectPath(".//PROG-CODE");
		
		//Check if all user defined program codes have matching JAR files in javajobs folder
		for(XmlObject code : progCodes) {
			boolean found_jar = false;
			PROGCODE progCode = (PROGCODE) code;
			String jar = progCode.getCODEFILE();

			//Compare Syntax
			if ("JAR".equals(progCode.getSYNTAX())) {
				for (String jarfile : jarFiles) {
					// The CODE-FILE text is used as regex as it is, and a version suffix must end
					// the name; example: "job.jar" matches "pkg/javajobs/job.jar.001_002_003",
					// with its '.' matching any character.
					String regex = ".*".concat(jar).concat("\\.[0-9]{3}_[0-9]{3}_[0-9]{3}");
					if (jarfile.matches(regex)) {
						found_jar = true;
						break;
					}
				}
				if (!found_jar) {
					writeMessage(RULE_NUMBER, 2, mq, lang, progCode, jar);
				}
			} else {
				//User Defined PROG-CODE is of incorrect Syntax
				writeMessage(RULE_NUMBER, 1, mq, lang, progCode, progCode.getSYNTAX());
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
