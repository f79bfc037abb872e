/*
 * Validates a flash container's ZIP layout and catalog against an XML configuration that init
 * loads into config. execute checks that the ZIP has one root directory, derives the container
 * type and checks the catalog short name. It then uses filter_uc to get a copy of the
 * configuration trimmed to that type and, for I-level containers, to an audience. The copy becomes
 * sets of mandatory and optional directories and files. Each catalog FILE path is matched against
 * these sets, and pattern counts, missing mandatory files and missing mandatory directories are
 * reported last.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;

import odx201.ODX;
import odx201.cc.CATALOG;
import odx201.cc.FILE;

import org.apache.xmlbeans.XmlObject;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class BMW_PC_013 extends OdxRuleBmwDefaultFlash {

	private static final String RULE_GROUP	   = "BMW-Flash";
	private static final String RULE_NUMBER	   = "BMW_PC_013";
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;
	/**
	 * Parsed rule configuration read by every execute call; it stays null if init fails, and
	 * filter_uc works on a copy, so it is not changed.
	 */
	private Document config = null;

	public boolean init() {
		/*
		 Read BMW_PC_013.xml into 'config' and returns
		 true if 'config' has been initialized or
		 false otherwise
		 */
		try (FileInputStream in = new FileInputStream(new File("./rules", RULE_NUMBER + ".xml"))) {
			// Looks first in a rules folder relative to the working directory; if opening or
			// parsing fails, the catch reads the copy bundled beside this class instead.
			SAXReader reader = new SAXReader();
			config = reader.read(in);
		} catch (IOException | DocumentException e) {
			try (InputStream in = this.getClass().getResourceAsStream(RULE_NUMBER + ".xml")) {
				SAXReader reader = new SAXReader();
				config = reader.read(in);
				assert in != null;
			} catch (IOException | DocumentException e1) {
				System.out.println("Error during initialization in " + RULE_NUMBER);
				return false;
			}
		}
		return true;
	}

	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang) {
		/*
		Idea:-
		1- Check that the ZIP root contains only one directory
		2- Get the container type and check the container short name
		3- Get the container audience
		4- Get the configured directory and file list for the container type and audience
		5- Check the package directories and files against the configured list
		* Report directories not in the list
		* Report files not in the list
		* Report missing mandatory directories and files
		* Report file pattern counts out of range
		 */
		CATALOG cc = storage.getOdxProject().getCatalog();
		if(cc == null) {
			return; //cannot process CC because there is no CC
		}
		
		//Ensure ZIP Root contains only 1 Directory
		Set<String> root_dirs = new HashSet<>();
		Set<ZipEntry> zip = storage.getZipEntries();
		if(zip == null) {
			return; // ZIP not found
		}
		// String.valueOf on a ZipEntry yields its name; entries without '/' are top-level files
		// and add no root directory.
		for (ZipEntry o : zip) {
			String zipentry = String.valueOf(o);
			int ind_slash = zipentry.indexOf('/');
			if (ind_slash >= 0) {
				root_dirs.add(zipentry.substring(0, ind_slash));
			}
		}
		// Example: entries "pkg/a.xml" and "other/b.bin" give two roots and raise message 2, and
		// checking carries on either way.
		if (root_dirs.size() > 1) {
			writeMessage(RULE_NUMBER, 2, mq, lang, cc);
		}

		//Container Shortnames : must match rules
		String container_type = BMW_SharedMethodsFlash.getPDXType(cc);
		// Without a known type no configuration can be selected, so message 10 ends the check
		// here.
		if ((container_type == null) || (container_type.equals(BMW_SharedMethodsFlash.pdxtype_unknown))) {
			writeMessage(RULE_NUMBER, 10, mq, lang, cc);
			return;
		}
		String cc_shortname = cc.getSHORTNAME();
		Pattern ct_regex;
		if (container_type.equals(BMW_SharedMethodsFlash.pdxtype_component)) {

			// Component short names come in two formats,
			// told apart by the number of "__" separated parts

			String[] sna_parts;
			sna_parts = cc_shortname.split("__");
			// Example: "AB__CD__EFG_001_002_003" splits into three parts and is held to the first
			// pattern; any other part count uses the second pattern, with its four-character
			// prefix.
			if (sna_parts.length == 3) {
				ct_regex = Pattern.compile("[A-Z_0-9]{2,8}__[A-Z_0-9]{1,8}__[A-Z0-9_]{1,20}_[0-2][0-9]{2}_[0-2][0-9]{2}_[0-2][0-9]{2}");
			} else {
				ct_regex = Pattern.compile("[A-Z0-9]{4}_[A-Z_0-9]{2,8}__[A-Z_0-9]{1,8}_[0-2][0-9]{2}_[0-2][0-9]{2}_[0-2][0-9]{2}");
			}
		} else {
			ct_regex = BMW_SharedMethodsFlash.getContainerShortnameRegex(container_type);
		}
		Matcher m = ct_regex.matcher(cc_shortname);
		if (!m.matches()) {
			writeMessage(RULE_NUMBER, 1, mq, lang, cc);
		}

		//Container Audience
		String audience = null;
		// The audience is the single character at index 15 of an I-level short name; other types,
		// and shorter names, keep null, which filter_uc treats as matching no listed audience.
		if (container_type.equals(BMW_SharedMethodsFlash.pdxtype_ilevel) && cc_shortname.length() > 15){
			audience = cc_shortname.substring(15, 16);
		}

		//Filter Root using container type
		Element config_root = filter_uc(config, container_type, audience);

		//Create List of Directories
		List<Element> dirs = config_root.elements("directory");
		// A directory or file is mandatory only when its mandatory attribute is exactly "true";
		// anything else, including no attribute, makes it optional. The file sets are shared by
		// all directories, so one name configured in two directories is held once.
		Set<String> mandatory_dirs = new HashSet<>();
		Set<String> optional_dirs = new HashSet<>();
		Set<String> mandatory_files = new HashSet<>();
		Set<String> optional_files = new HashSet<>();
		// Maps each dir-name to its file elements, both named files and patterns, in configuration
		// order; a dir-name that appears twice has its files appended to the one stored list.
		HashMap<String, List<Element>> dir_files = new HashMap<>();
		for (Element o : dirs) {
			String dir_name = o.elementText("dir-name");
			Attribute dir_mandatory = o.attribute("mandatory");
			if ((dir_mandatory != null) && (dir_mandatory.getStringValue().equals("true"))) {
				mandatory_dirs.add(dir_name);
			} else {
				optional_dirs.add(dir_name);
			}

			Element file_list = o.element("file-list");
			if (file_list != null) {
				List<Element> files = file_list.elements("file");
				List<Element> file_elems = new ArrayList<>();
				for (Element item : files) {
					Element file_name = item.element("file-name");
					if (file_name != null) {
						Attribute file_mandatory = file_name.attribute("mandatory");
						if ((file_mandatory != null) && (file_mandatory.getStringValue().equals("true"))) {
							mandatory_files.add(file_name.getStringValue());
						} else {
							optional_files.add(file_name.getStringValue());
						}
					}
					List<Element> value;
					value = dir_files.get(dir_name);
					if (value == null) {
						file_elems.add(item);
					} else {
						file_elems = value;
						file_elems.add(item);
					}
					dir_files.put(dir_name, file_elems);
				}
			}
		}

		//Compare Dir and File Structure
		Set<String> done_dirs = new HashSet<>();
		Set<String> done_files = new HashSet<>();
		Set<String> found_mandatory_dirs = new HashSet<>();
		// Counts matched files per file-pattern element; keys are the elements themselves, so
		// equal patterns in different directories are counted apart.
		HashMap<Element, Integer> pattern_counter = new HashMap<>();
		XmlObject[] pfiles = cc.selectPath("$this/ABLOCKS/ABLOCK/FILES/FILE");
		for (XmlObject pfile : pfiles) {
			FILE pdx_file = (FILE) pfile;
			String filepathname = pdx_file.getStringValue();

			//Check if Dir is in Mandatory or Optional Directory List
			int separator;
			// Example: "root/flash/a.bin" loses its first segment and becomes "flash/a.bin",
			// giving directory "flash" and name "a.bin"; "root/a.bin" gives directory "" and name
			// "a.bin".
			separator = filepathname.indexOf('/');
			filepathname = (separator >= 0) ? filepathname.substring(separator + 1) : filepathname;

			separator = filepathname.lastIndexOf('/');
			String file_dir = (separator >= 0) ? filepathname.substring(0, separator) : "";
			String file_name = (separator >= 0) ? filepathname.substring(separator + 1) : filepathname;

			List<Element> cfg_file_elems;
			Element cfg_file_name_elem;
			Element cfg_file_pattern_elem;
			if (!mandatory_dirs.contains(file_dir) && !optional_dirs.contains(file_dir)) {
				// done_dirs keeps each unknown directory to a single message 4, however many files
				// it holds.
				if (!done_dirs.contains(file_dir)) {
					writeMessage(RULE_NUMBER, 4, mq, lang, pdx_file, file_dir);
					done_dirs.add(file_dir);
				}
			} else {

				//Record that we found this mandatory directory
				if (mandatory_dirs.contains(file_dir)) {
					found_mandatory_dirs.add(file_dir);
				}

				done_dirs.add(file_dir);

				//Get the List of Files in the Directory
				cfg_file_elems = dir_files.get(file_dir);

				boolean found_file = false;
				boolean correctMimeType = true;
				String expectedMimeType = "";
				// With no file-list configured for the directory, cfg_file_elems is null and the
				// file falls through to message 6.
				if (cfg_file_elems != null) {
					// Entries are tried in configuration order, and the first named or pattern
					// match ends the loop.
					for (Element cfgFileElem : cfg_file_elems) {
						//Check the configured file name
						cfg_file_name_elem = cfgFileElem.element("file-name");
						if (cfg_file_name_elem != null) {
							String cfg_filename = cfg_file_name_elem.getStringValue();

							//Check if the file was already checked in this directory
							if (done_files.contains(file_dir + "/" + cfg_filename)) {
								continue;
							}

							//Continue Processing file if same file name
							if (file_name.equals(cfg_filename)) {
								found_file = true;
								done_files.add(file_dir + "/" + file_name);
								// Removing the name here leaves only unmatched mandatory files for
								// message 5 at the end.
								mandatory_files.remove(file_name);

								String cfg_mime = cfg_file_name_elem.attributeValue("mime-type");
								if (cfg_mime != null) {
									if (!pdx_file.isSetMIMETYPE() || !pdx_file.getMIMETYPE().equals(cfg_mime)) {
										expectedMimeType = cfg_mime;
										correctMimeType = false;
									}
								}
								break;
							}
						} else {
							//Get File Pattern
							cfg_file_pattern_elem = cfgFileElem.element("file-pattern");
							if (cfg_file_pattern_elem != null) {
								String cfg_filepattern = cfg_file_pattern_elem.getStringValue();

								//Check if file name matches pattern
								try {
									// String.matches needs the pattern to cover the whole file
									// name, not just part of it.
									if (file_name.matches(cfg_filepattern)) {
										found_file = true;
									}
								} catch (PatternSyntaxException e) {
									//invalid configured pattern counts as no match
								}

								if (found_file) {
									String cfg_mime = cfg_file_pattern_elem.attributeValue("mime-type");
									if (cfg_mime != null) {
										if (!pdx_file.isSetMIMETYPE() || !pdx_file.getMIMETYPE().equals(cfg_mime)) {
											expectedMimeType = cfg_mime;
											correctMimeType = false;
										}
									}

									//Increment pattern file count
									Integer pc = pattern_counter.get(cfg_file_pattern_elem);
									if (pc == null) {
										pattern_counter.put(cfg_file_pattern_elem, 1);
									} else {
										pattern_counter.put(cfg_file_pattern_elem, pc + 1);
									}
									break;
								}
							}
						}
					}

					if (!correctMimeType && found_file) {
						writeMessage(RULE_NUMBER, 9, mq, lang, pdx_file, filepathname, pdx_file.getMIMETYPE(), expectedMimeType);
					}
				}

				if (!found_file) {
					writeMessage(RULE_NUMBER, 6, mq, lang, pdx_file, filepathname);
				}
			}
		}

		//Checking Pattern Counts
		for(Map.Entry<Element, Integer> o: pattern_counter.entrySet()) {

			// pattern_counter holds only patterns that matched at least one file, so these limits
			// are evaluated just for those patterns.
			Element pattern = o.getKey();
			Attribute min_p = pattern.attribute("count-min");
			Attribute max_p = pattern.attribute("count-max");
			String filepattern = pattern.getStringValue();
			int p_counter = o.getValue();
			// -1 marks a limit that is not configured; a count attribute that is not an integer
			// makes Integer.valueOf throw.
			int min_pat = -1;
			int max_pat = -1;

			if (min_p != null) {
				min_pat = Integer.valueOf(min_p.getValue());
			}

			if (max_p != null) {
				max_pat = Integer.valueOf(max_p.getValue());
			}

			//Skip if invalid range
			if ((min_pat > -1) && (max_pat > -1) && (min_pat > max_pat)) {
				continue;
			}

			// The pattern's parent is its file, then the file-list, then the directory whose
			// dir-name names the folder in messages 7 and 8.
			String pat_dir = (pattern.getParent().getParent().getParent().element("dir-name")).getStringValue();

			// Example: count-min 2 with one matching file reports message 7 with count 1 and limit
			// 2.
			if ((min_pat > -1) && (p_counter < min_pat)) {
				writeMessage(RULE_NUMBER, 7, mq, lang, cc, p_counter, filepattern, pat_dir, min_pat);
			}

			if ((max_pat > -1) && (p_counter > max_pat)) {
				writeMessage(RULE_NUMBER, 8, mq, lang, cc, p_counter, filepattern, pat_dir, max_pat);
			}
		}

		//Report mandatory files which are not found in the package
		if (!mandatory_files.isEmpty()) {
			for (String mandatoryFile : mandatory_files) {
				writeMessage(RULE_NUMBER, 5, mq, lang, cc, mandatoryFile);
			}
		}

		//Remove found mandatory directories from the set of mandatory directories
		for (String foundMandatoryDir : found_mandatory_dirs) {
			// Mandatory directories that held no package file remain and each get message 3.
			mandatory_dirs.remove(foundMandatoryDir);
		}

		//List of remaining mandatory directories
		if (!mandatory_dirs.isEmpty()) {
			for (String mandatoryDir : mandatory_dirs) {
				writeMessage(RULE_NUMBER, 3, mq, lang, cc, mandatoryDir);
			}
		}
	}

	/**
	 * Returns a copy of the configuration root that keeps a directory or file only if its
	 * use-cases list contains uc and its audiences list contains aud; an element without such a
	 * child passes that test. Because aud is null for non-I-level containers, any directory or
	 * file that lists audiences is dropped for them.
	 */
	private Element filter_uc(Document doc, String uc, String aud) {
		Element root = doc.getRootElement();
		// Removals below work on this copy, so config keeps every directory for the next execute
		// call.
		Element copy = root.createCopy();
		
		//Get List of Directories
		List<Element> directories = copy.elements("directory");
		
		//Get List of Use Case per Dir
		for (Element o: directories) {
			Element dirUcs = o.element("use-cases");

			//Consider if Use Cases present
			if (dirUcs != null) {
				// elements() takes every child as a use case value, whatever its tag.
				List<Element> dirUcList = dirUcs.elements();

				//Search for required Use Case in use-case List
				boolean foundUc = false;
				for (Element item : dirUcList) {
					String value = item.getStringValue();
					if (value.equals(uc)) {
						foundUc = true;
					}
				}

				//If required Uc not related to target dir
				// delete node out of rules list
				if (!foundUc) {
					copy.remove(o);
				}
			}

			//Get Audiences per Dir
			Element dirAuds = o.element("audiences");

			//Consider if Audiences are set
			if (dirAuds != null) {
				List<Element> dirAudList = dirAuds.elements();

				//Search for required Audience in Audience List
				boolean foundAud = false;
				for (Element dirAud : dirAudList) {
					String value = dirAud.getStringValue();
					if (value.equals(aud)) {
						foundAud = true;
					}
				}

				if (!foundAud) {
					copy.remove(o);
				}
			}

			//Get File List
			Element files = o.element("file-list");
			if (files != null) {
				List<Element> fileList = files.elements();

				//Get Use Cases per File
				for (Element file : fileList) {
					Element fileUcs = file.element("use-cases");

					//Some files might not contain use-cases
					if (fileUcs != null) {
						List<Element> fileUcList = fileUcs.elements();

						//Search for required Use Case in UC List
						boolean foundUc = false;
						for (Element fuc : fileUcList) {
							String value = fuc.getStringValue();
							if (value.equals(uc)) {
								foundUc = true;
							}
						}

						//If required Uc not related to target file
						// delete node out of rules list
						if (!foundUc) {
							files.remove(file);
						}
					}

					//Get Audiences per File
					Element fileAuds = file.element("audiences");

					//Some files might not contain audiences
					if (fileAuds != null) {
						List<Element> fileAudList = fileAuds.elements();

						//Search for required Audience in Audience List
						boolean foundAud = false;
						for (Element faud : fileAudList) {
							String value = faud.getStringValue();
							if (value.equals(aud)) {
								foundAud = true;
							}
						}

						if (!foundAud) {
							files.remove(file);
						}
					}
				}
			}
		}
		return copy;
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
