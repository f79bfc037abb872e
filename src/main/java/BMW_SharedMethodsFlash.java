/*
 * Static helpers for reading ODX 2.0.1 data through the odx201 XmlBeans types and an
 * IOdxDataStorage that resolves ID references. The helpers classify a PDX catalog from its
 * admin-data SDGs, offer file-name and short-name patterns per container type, and find a service
 * ID among params. They turn DESCRIPTION markup into plain text and read SD and pseudo-SDG values
 * into maps. They also read the DIAG_ADDRESS comparam (SGA) and apply a DTC formula with it. The
 * add helpers fill the static sgbdObjects cache by walking a layer's services and jobs down
 * through requests, responses, params, DOPs, tables and structures; each walk writes to the set
 * already registered for that layer ID.
 */
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import odx201.BASEVARIANT;
import odx201.BASICSTRUCTURE;
import odx201.CASE;
import odx201.CODEDCONST;
import odx201.COMPANYDATA;
import odx201.COMPARAM;
import odx201.COMPARAMREF;
import odx201.DATAOBJECTPROP;
import odx201.DESCRIPTION;
import odx201.DIAGLAYER;
import odx201.DIAGSERVICE;
import odx201.DOPBASE;
import odx201.DTC;
import odx201.DTCDOP;
import odx201.DYNAMICENDMARKERFIELD;
import odx201.DYNAMICLENGTHFIELD;
import odx201.ECUVARIANT;
import odx201.ENVDATA;
import odx201.ENVDATADESC;
import odx201.FIELD;
import odx201.INPUTPARAM;
import odx201.LENGTHKEY;
import odx201.MUX;
import odx201.NEGOUTPUTPARAM;
import odx201.NEGRESPONSE;
import odx201.OUTPUTPARAM;
import odx201.PARAM;
import odx201.PARENTREF;
import odx201.PARENTREFS;
import odx201.PHYSCONST;
import odx201.POSRESPONSE;
import odx201.PROTOCOL;
import odx201.REQUEST;
import odx201.SD;
import odx201.SDGS;
import odx201.SINGLEECUJOB;
import odx201.STRUCTURE;
import odx201.SYSTEM;
import odx201.TABLE;
import odx201.TABLEENTRY;
import odx201.TABLEKEY;
import odx201.TABLEROW;
import odx201.UNIT;
import odx201.VALUE;
import odx201.cc.ADMINDATA;
import odx201.cc.CATALOG;
import odx201.cc.COMPANYDOCINFO;
import odx201.cc.SDG;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openodx.odxlib201.api.comfort.CoInvalidParameterException;
import org.openodx.odxlib201.api.comfort.CoReferenceCycleException;
import org.openodx.odxlib201.api.comfort.ICoDiagLayer;

/**
 * All members are static and the class keeps no instance state, so the public no-argument
 * constructor is never needed to use it.
 */
public class BMW_SharedMethodsFlash {

	/**
	 * Group 1 is the key (no '=') and group 2 the value (no ')'), so
	 * "SDG(DTC-FORMULA=0x100+$10*SGA+DTC)" yields key "DTC-FORMULA" and value "0x100+$10*SGA+DTC";
	 * a value cannot contain ')'.
	 */
	private final static Pattern PSEUDO_SDG_PATTERN = Pattern.compile("SDG\\(([^=]+)=([^)]+)\\)");

	/**
	 * Maps a layer ID to every object reachable from its relevant services and jobs; the set
	 * membership test in addPARAMToSGBDRelevantObjects stops a param from being walked twice.
	 */
	private static HashMap<String, HashSet<XmlObject>> sgbdObjects = new HashMap<String, HashSet<XmlObject>>();

	static String pdxtype_component = "COMPONENT";
	static String pdxtype_ilevel = "ILEVEL";
	static String pdxtype_template = "TEMPLATE";
	
	static String pdxtype_unknown = "unknown";
	
	/**
	 * Fragments below are joined into the container patterns; p_version takes three groups of
	 * three digits whose first digit is 0 to 2, as in "001_012_200".
	 */
	static String p_brv = "[A-Z0-9]{4}";
	static String p_brvGroup = "[A-Z0-9]{1,20}";
	static String p_version = "[0-2][0-9]{2}_[0-2][0-9]{2}_[0-2][0-9]{2}";
	static String p_component = "[A-Z0-9_]{2,}";

	/**
	 * p_sop is two digits, '_', then a digit pair starting with 0 or 1, as in "20_07";
	 * p_targetgroup takes one of the single letters listed or one of the three "_MD" forms.
	 */
	static String p_sop = "[0-9]{2}_[01][0-9]";
	static String p_ilevel = "[0-9]{3}";
	static String p_targetgroup = "(([ETVGRQP])|(R_MD)|(Q_MD)|(P_MD))";

	/**
	 * File-name patterns put '.' before the version and end in ".pdx"; for example
	 * "ABCD_XY.001_002_003.pdx" fits the component pattern, with "ABCD" as p_brv and "XY" as
	 * p_component.
	 */
	static Pattern p_FN_template_container = Pattern.compile(p_brvGroup+"_template\\."+p_version+"\\.pdx");
	static Pattern p_FN_component_container = Pattern.compile(p_brv+"_"+p_component+"\\."+p_version+"\\.pdx");
	static Pattern p_FN_ilevel_container = Pattern.compile(p_brv+"_"+p_sop+"_"+p_ilevel+"_"+p_targetgroup+"\\."+p_version+"\\.pdx");
	
	/**
	 * Short-name patterns use '_' instead of '.' and have no extension, so the component example
	 * becomes "ABCD_XY_001_002_003".
	 */
	static Pattern p_SN_template_container = Pattern.compile(p_brvGroup+"_template_"+p_version);
	static Pattern p_SN_component_container = Pattern.compile(p_brv+"_"+p_component+"_"+p_version);
	static Pattern p_SN_ilevel_container = Pattern.compile(p_brv+"_"+p_sop+"_"+p_ilevel+"_"+p_targetgroup+"_"+p_version);
	
	/**
	 * Keyed by the three type constants only; pdxtype_unknown has no entry.
	 */
	private static HashMap<String, Pattern> pdx_shortname_regex = new HashMap<String, Pattern>();
	
	static {
		pdx_shortname_regex.put(pdxtype_template, p_SN_template_container);
		pdx_shortname_regex.put(pdxtype_component, p_SN_component_container);
		pdx_shortname_regex.put(pdxtype_ilevel, p_SN_ilevel_container);
	}
	
	public BMW_SharedMethodsFlash() {}

	/** Returns a 2-character hex-representation of the specified byte. */
	public static String get1ByteHex(int i) {
		// For 0 to 255 toHexString gives one or two digits, padded here to two: 10 gives "a", then
		// "0a", returned as "0A".
		String hex = Integer.toHexString(i);
		while (hex.length() < 2) {
			hex = "0" + hex;
		}
		return hex.toUpperCase();
	}
	
	
	public static Pattern getContainerShortnameRegex(String container_type)
	{
		// Returns null for any type without an entry, including pdxtype_unknown.
		return pdx_shortname_regex.get(container_type);
	}
	
	public static String getPDXType(CATALOG cc)
	{
		// Stays pdxtype_unknown unless a "PDX_INFO" SDG in some company doc info names a type; the
		// value carries across all PDX_INFO groups, so a later group can overwrite an earlier
		// result.
		String cc_type = pdxtype_unknown;
		
		if (cc.isSetADMINDATA())
		{
			ADMINDATA admin = cc.getADMINDATA();
			
			if(admin.isSetCOMPANYDOCINFOS())
			{
				COMPANYDOCINFO[] companydocinfos = admin.getCOMPANYDOCINFOS().getCOMPANYDOCINFOArray();
				
				for(COMPANYDOCINFO c_d_i : companydocinfos)
				{
					if(c_d_i.isSetSDGS())
					{
						SDG[] sdgs = c_d_i.getSDGS().getSDGArray();
						
						for(SDG sdg : sdgs)
						{
							if (sdg.isSetSDGCAPTION())
							{
								String shortname = sdg.getSDGCAPTION().getSHORTNAME();
								
								if (shortname.equals("PDX_INFO"))
								{
									SDG[] pdxinfo_sdgs = sdg.getSDGArray();
									
									if(pdxinfo_sdgs != null)
									{
										boolean found_template = false;
										
										// Within one group, whichever of "PDX_KOMPONENTE" and
										// "PDX_I_STUFE" comes last wins; "PDX_TEMPLATE" is only
										// remembered for the check after the loop.
										for(SDG pi_sdg : pdxinfo_sdgs)
										{
											if (pi_sdg.isSetSDGCAPTION())
											{
												String pi_shortname = pi_sdg.getSDGCAPTION().getSHORTNAME();
												
												if (pi_shortname.equals("PDX_KOMPONENTE"))
												{
													cc_type = pdxtype_component;
												}
												
												if (pi_shortname.equals("PDX_I_STUFE"))
												{
													cc_type = pdxtype_ilevel;
												}
												
												if (pi_shortname.equals("PDX_TEMPLATE"))
												{
													found_template = true;													
												}
											}
										}
										
										// A template is reported only when no component or
										// I-level caption has been seen so far; children
										// [PDX_TEMPLATE, PDX_KOMPONENTE] give COMPONENT.
										if (cc_type.equals(pdxtype_unknown) && found_template)
										{
											cc_type = pdxtype_template;
										}
									}
								}
							}
						}						
					}
				}
			}
		}

		return cc_type;
	}

	
	public static int getServiceId(List<PARAM> params) {
		
		// Only the first param whose SEMANTIC is "SERVICE-ID" decides; the loop never goes past it
		// even when its value cannot be parsed.
		for (PARAM param : params) {
			if (param.isSetSEMANTIC() && param.getSEMANTIC().equals("SERVICE-ID")) {
				if (param instanceof CODEDCONST) {
					String valueAsString = ((CODEDCONST) param).getCODEDVALUE();
					try {
						// Parsed as decimal, so a coded value "34" gives 34 while "0x22" throws
						// and yields -1; -1 also means no such param or a param that is not
						// CODEDCONST.
						return Integer.parseInt(valueAsString);
					} catch (NumberFormatException e) {
						return -1;
					}
				} else {
					return -1;
				}
			}
		}
		return -1;
	}

	public static PARAM getServiceIdParam(List<PARAM> params) {
		// Unlike getServiceId, any param type is returned; null when none carries the semantic.
		for (PARAM param : params) {
			if (param.isSetSEMANTIC() && param.getSEMANTIC().equals("SERVICE-ID")) {
				return param;
			}
		}
		return null;
	}
	
	
	
	private static void addPARAMToSGBDRelevantObjects(PARAM p, DIAGLAYER layer, IOdxDataStorage storage) {
		// add returns false when the param is already in the layer's set, so nothing below runs
		// twice for it; this needs the layer's set already registered, otherwise get returns null.
		if (sgbdObjects.get(layer.getID()).add(p)) {				
			if (p instanceof VALUE || p instanceof SYSTEM || p instanceof PHYSCONST || p instanceof LENGTHKEY) {
				// These param kinds carry a DOP, resolved through the layer's inheritance resolver
				// so inherited DOPs are found too.
				DOPBASE dop = storage.getInheritanceResolver(layer).getDopForParam(p);
				if (dop != null) {
					addDOPToSGBDRelevantObjects(dop, layer, storage);
				}
			} else if (p instanceof TABLEKEY) {
				TABLEKEY key = (TABLEKEY) p;
				// A table key may reference a whole table, a single row, or both; each is followed
				// only when it resolves to the expected type.
				if (key.isSetTABLEREF()) {
					Object o = storage.getElementByID(key.getTABLEREF());
					if (o instanceof TABLE) {
						addTableToSGBDRelevantObjects((TABLE) o, layer, storage);
					}
				}
				if (key.isSetTABLEROWREF()) {
					Object o = storage.getElementByID(key.getTABLEROWREF());
					if (o instanceof TABLEROW) {
						addTableRowToSGBDRelevantObjects((TABLEROW) o, layer, storage);
					}
				}
			} else if (p instanceof TABLEENTRY) {
				TABLEENTRY te = (TABLEENTRY) p;
				Object tr = storage.getElementByID(te.getTABLEROWREF());
				if (tr instanceof TABLEROW) {
					addTableRowToSGBDRelevantObjects((TABLEROW) tr, layer, storage);
				}
			}
		}
	}




	private static void addTableRowToSGBDRelevantObjects(TABLEROW row,
    DIAGLAYER layer, IOdxDataStorage storage) {
    // The row is added without a membership check; recursion still ends because params already in
    // the set are skipped by addPARAMToSGBDRelevantObjects.
    sgbdObjects.get(layer.getID()).add(row);
    Object structure = storage.getElementByID(row.getSTRUCTUREREF());
    if (structure instanceof BASICSTRUCTURE) {
        addBASICSTRUCTUREToSGBDRelevantObjects((BASICSTRUCTURE) structure, layer, storage);
    }
}




	private static void addTableToSGBDRelevantObjects(TABLE table,
    DIAGLAYER layer, IOdxDataStorage storage) {
    sgbdObjects.get(layer.getID()).add(table);
    // The key DOP, the inline rows and the referenced rows are all collected; references that
    // resolve to other types are ignored.
    Object o = storage.getElementByID(table.getKEYDOPREF());
    if (o instanceof DOPBASE) {
        addDOPToSGBDRelevantObjects((DOPBASE) o, layer, storage);
    }
    int size = table.sizeOfTABLEROWArray();
    for (int i = 0; i < size; i++) {
        addTableRowToSGBDRelevantObjects(table.getTABLEROWArray(i), layer, storage);
    }
    int size1 = table.sizeOfTABLEROWREFArray();
    for (int i = 0; i < size1; i++) {
        Object trr = storage.getElementByID(table.getTABLEROWREFArray(i));
        if (trr instanceof TABLEROW) {
            addTableRowToSGBDRelevantObjects((TABLEROW) trr, layer, storage);
        }
    }
}




	private static void addDOPToSGBDRelevantObjects(DOPBASE o, DIAGLAYER layer,
    IOdxDataStorage storage) {
    // The DOP is added before dispatching on its concrete type, so even kinds with no branch below
    // end up in the set.
    sgbdObjects.get(layer.getID()).add(o);

    if (o instanceof DATAOBJECTPROP) {
        DATAOBJECTPROP dop = (DATAOBJECTPROP) o;
        // For a plain DOP its unit and, if set, the unit's physical dimension are added; the
        // dimension is added without a type check.
        if (dop.isSetUNITREF()) {
            XmlObject obj = storage.getElementByID(dop.getUNITREF());
            if (obj instanceof UNIT) {
                sgbdObjects.get(layer.getID()).add(obj);
                UNIT unit = (UNIT) obj;
                if (unit.isSetPHYSICALDIMENSIONREF()) {
                    obj = storage.getElementByID(unit.getPHYSICALDIMENSIONREF());
                    sgbdObjects.get(layer.getID()).add(obj);
                }
            }
        }
    } else if (o instanceof STRUCTURE) {
        STRUCTURE struct = (STRUCTURE) o;
        int size = struct.getPARAMS().sizeOfPARAMArray();
        for (int i = 0; i < size; i++) {
            addPARAMToSGBDRelevantObjects(struct.getPARAMS().getPARAMArray(i), layer, storage);
        }
    } else if (o instanceof FIELD) {
        FIELD field = (FIELD) o;
        // else-if: when a field references both an ENVDATADESC and a basic structure, only the
        // ENVDATADESC is followed.
        if (field.isSetENVDATADESCREF()) {
            Object obj = storage.getElementByID(field.getENVDATADESCREF());
            if (obj instanceof ENVDATADESC) {
                addENVDATADESCToSGBDRelevantObjects((ENVDATADESC) obj, layer, storage);
            }
        } else if (field.isSetBASICSTRUCTUREREF()) {
            Object obj = storage.getElementByID(field.getBASICSTRUCTUREREF());
            addBASICSTRUCTUREToSGBDRelevantObjects((BASICSTRUCTURE) obj, layer, storage);
        }
        // Besides the item structure, dynamic fields depend on the DOP that gives the item count
        // or the end marker, which is added as well.
        if (field instanceof DYNAMICLENGTHFIELD) {
            DYNAMICLENGTHFIELD dlf = (DYNAMICLENGTHFIELD) field;
            Object obj = storage.getElementByID(dlf.getDETERMINENUMBEROFITEMS().getDATAOBJECTPROPREF());
            if (obj instanceof DATAOBJECTPROP) {
                addDOPToSGBDRelevantObjects((DATAOBJECTPROP) obj, layer, storage);
            }
        } else if (field instanceof DYNAMICENDMARKERFIELD) {
            DYNAMICENDMARKERFIELD def = (DYNAMICENDMARKERFIELD) field;
            Object obj = storage.getElementByID(def.getDATAOBJECTPROPREF());
            if (obj instanceof DATAOBJECTPROP) {
                addDOPToSGBDRelevantObjects((DATAOBJECTPROP) obj, layer, storage);
            }
        }
    } else if (o instanceof TABLE) {
        addTableToSGBDRelevantObjects((TABLE) o, layer, storage);
    } else if (o instanceof TABLEROW) {
        addTableRowToSGBDRelevantObjects((TABLEROW) o, layer, storage);
    } else if (o instanceof DTCDOP) {
        DTCDOP dtc = (DTCDOP) o;
        // Only DTCs given by reference are resolved and added here.
        int size = dtc.getDTCS().sizeOfDTCREFArray();
        for (int i = 0; i < size; i++) {
            XmlObject odtc = storage.getElementByID(dtc.getDTCS().getDTCREFArray(i));
            if (odtc instanceof DTC) {
                sgbdObjects.get(layer.getID()).add(odtc);
            }
        }
    } else if (o instanceof ENVDATADESC) {
        addENVDATADESCToSGBDRelevantObjects((ENVDATADESC) o, layer, storage);
    } else if (o instanceof MUX) {
        MUX mux = (MUX) o;
        // A MUX needs its switch-key DOP plus every case structure, default case included; case
        // references that do not resolve to STRUCTURE are skipped.
        Object obj = storage.getElementByID(mux.getSWITCHKEY().getDATAOBJECTPROPREF());
        if (obj instanceof DATAOBJECTPROP) {
            addDOPToSGBDRelevantObjects((DATAOBJECTPROP) obj, layer, storage);
        }
        if (mux.isSetDEFAULTCASE() && mux.getDEFAULTCASE().isSetSTRUCTUREREF()) {
            Object structure = storage.getElementByID(mux.getDEFAULTCASE().getSTRUCTUREREF());
            if (structure instanceof STRUCTURE) {
                addBASICSTRUCTUREToSGBDRelevantObjects((STRUCTURE) structure, layer, storage);
            }
        }
        if (mux.isSetCASES()) {
            for (int i = 0; i < mux.getCASES().sizeOfCASEArray(); i++) {
                CASE c = mux.getCASES().getCASEArray(i);
                if (c.isSetSTRUCTUREREF()) {
                    Object structure = storage.getElementByID(c.getSTRUCTUREREF());
                    if (structure instanceof STRUCTURE) {
                        addBASICSTRUCTUREToSGBDRelevantObjects((STRUCTURE) structure, layer, storage);
                    }
                }
            }
        }
    }
}
	
	/**
	 * Converts a given description to plain text using HTML conversion
	 * 
	 * @param descr DESCRIPTION object to be converted
	 * 
	 * @return a String representation of the given DESCRIPTION object. Empty
	 *         String when the given DESCRIPTION object is null or its
	 *         content is empty
	 */
	public static String parseDesc(DESCRIPTION descr) {
		
		// Patterns are compiled on each call; p_pseudoSDG removes everything from "SDG" up to the
		// next ')', so "see SDG(SGBD=false) here" becomes "see  here".
		Pattern p_pseudoSDG = Pattern.compile("SDG([^)]+)\\)");
		Pattern p_multiSpaces = Pattern.compile("[ ]{2,}");
		Pattern p_multiWhitespaces = Pattern.compile("[\\s]{2,}", Pattern.DOTALL);
		
		if (descr == null) {
			return "";
		}
		// endDesc sits on the description's own end token and c starts at its start; the loop
		// stops on reaching endDesc, so only this element's content is read.
		StringBuffer descBuffer = new StringBuffer();
		XmlCursor endDesc = descr.newCursor();
		endDesc.toEndToken();
		XmlCursor c = descr.newCursor();
		// Stack of open element names; block tags (p, br, li, ol, ul) add a newline both when they
		// open and when they close.
		ArrayList<String> names = new ArrayList<String>();
		while (!c.isEnddoc()) {
			if (endDesc.isAtSamePositionAs(c)) {
				break;
			}
			switch (c.currentTokenType().intValue()) {
				case XmlCursor.TokenType.INT_STARTDOC: {
					// Ignore start document object
					break;
				}
				case XmlCursor.TokenType.INT_ENDDOC: {
					// Ignore end document object
					break;
				}
				case XmlCursor.TokenType.INT_END: {
					// Pops the name pushed by the matching start token; the description's own end
					// token is never processed because the loop breaks there first.
					String name = names.remove(names.size() - 1);
					if (name.equals("p") || name.equals("br") || name.equals("li") || name.equals("ol")
							|| name.equals("ul")) {
						descBuffer.append("\n");
					}
					break;
				}
				case XmlCursor.TokenType.INT_START: {
					String name = c.getName().getLocalPart();
					names.add(c.getName().getLocalPart());
					if (name.equals("p") || name.equals("br") || name.equals("li") || name.equals("ol")
							|| name.equals("ul")) {
						descBuffer.append("\n");
					}
					break;
				}
				case XmlCursor.TokenType.INT_TEXT: {
					descBuffer.append(c.getTextValue());
					break;
				}
				// Attributes, comments and other token kinds add nothing to the text.
				default: {
					break;
				}
			}
			c.toNextToken();
		}
		// Both cursors are disposed once the walk ends, freeing what they hold.
		c.dispose();
		endDesc.dispose();
		String desc = descBuffer.toString();
		// An empty result is returned at once, skipping the clean-up patterns.
		if("".equals(desc))
			return desc;
		// Order matters: pseudo SDGs go first so the spaces they leave are merged; then space runs
		// become one space, then any run of two or more whitespace chars becomes one newline.
		// "<p>A</p><p>B</p>" gives "\nA\n\nB\n", then "\nA\nB\n", and after trim "A\nB".
		String remainder  =  p_pseudoSDG.matcher(desc).replaceAll("");
		remainder = p_multiSpaces.matcher(remainder).replaceAll(" ");
		remainder = p_multiWhitespaces.matcher(remainder).replaceAll("\n");
		return remainder.trim();
	}

	/**
	 * Gets the ECU's global address from DIAG_ADDRESS.
	 * It checks the model object for ECUVARIANT and BASEVARIANT instances. Won't check for EcuGroups.
	 * For an ECUVARIANT the value of its BASEVARIANT is used, if one is among the involved layers.
	 * 
	 * @param layer
	 *            The DIAG-LAYER object to check.
	 * @param ir
	 *            Provides the layers used by {@code layer}.
	 * @param storage
	 *            The library storage to access references.
	 *            
	 * @return DIAG_ADDRESS converted to a long as ECU's Global Address, which is -1 if search was unsuccessful.
	 * @throws CoInvalidParameterException 
	 * @throws CoReferenceCycleException 
	 */
    public static long getSGA(DIAGLAYER layer, ICoDiagLayer ir, IOdxDataStorage storage) throws CoReferenceCycleException, CoInvalidParameterException {
        long sga = -1;

        // A base variant uses only its own DIAG_ADDRESS; other layer types besides ECU variants
        // return -1.
        if ((layer instanceof BASEVARIANT)) {
            sga = getSGAInternal(layer, storage);
            if (-1 != sga) {
                return sga;
            }
        } else if (layer instanceof ECUVARIANT) {
            // An ECU variant's own value is kept only if no BASEVARIANT is among the used layers;
            // the first BASEVARIANT found returns its value at once and later ones are not
            // checked.
            sga = getSGAInternal(layer, storage);
            List<XmlObject> involvedLayers = ir.getObjectsUsedByAsList(layer);
            for (Object involvedLayer : involvedLayers) {
                DIAGLAYER dl = (DIAGLAYER) involvedLayer;
                if(!(dl instanceof BASEVARIANT)) 
                    continue;
                sga = getSGAInternal(dl, storage);
              return sga;
            }
        }

        return sga;
    }

    /**
     * Extracts the DTC-FORMULA from DESC.
     *  
	 * @param dtcDop
	 * 			DTCDOP object to be parsed
	 * 
     * @return The formula or null, if getDESC was not set or did not contain DTC-FORMULA.
     */
    public static String getDTCFORMULA(DTCDOP dtcDop)
    {
    	// The formula is read from the pseudo SDG "DTC-FORMULA" in the DESC text, for example the
    	// value shown beside PSEUDO_SDG_PATTERN.
    	if (!dtcDop.isSetDESC())
    		return null;
    	
    	return getSDValue(dtcDop.getDESC(), "DTC-FORMULA");
    }

	
	/**
	 * Finds and returns the protocol of the layer. Recursively checks for a layer of type {@link PROTOCOL} navigating over the {@link PARENTREF}s with the initial {@code layer}'s {@link PARENTREFS}.
	 * @param storage
	 *            The library storage to access references
	 *            
	 * @param layer
	 *            The layer to find the protocol
	 * @return The found PROTOCOL instance or null, if none was found.
	 */
	public static PROTOCOL getProtocol(IOdxDataStorage storage, DIAGLAYER layer) {
		
		// Depth-first: parent refs are tried in document order, and the first one whose ancestry
		// yields a PROTOCOL ends the search.
		if (layer instanceof PROTOCOL) {
			return (PROTOCOL) layer;
		}
		
		XmlCursor c = layer.newCursor();
		if (c.toChild("PARENT-REFS")) {
			PARENTREFS wrapper = (PARENTREFS) c.getObject();
			PARENTREF[] refs = wrapper.getPARENTREFArray();
			
			for (PARENTREF ref : refs) {
				XmlObject target = storage.getElementByID(ref);
				if (target != null && target instanceof DIAGLAYER) {
					PROTOCOL prot = getProtocol(storage, (DIAGLAYER) target);
					if (prot != null) {
						// The cursor is disposed on both exit paths.
						c.dispose();
						return prot;
					}
				}
			}
		}
		
        c.dispose();		
		return null;
	}

	
	/**
	 * Applies the DTC formula to the {@code troubleCode}. The result of calculation is returned.
	 * <p>
	 * The {@code dtcFormula} string is expected to consist of three summands separated by "+", where 
	 * <ul>
	 * <li>the first summand is a &lt;hex-number&gt;
	 * <li>the second summand is "&lt;hex-number&gt;*..." and is multiplied with the SGA
	 * <li>&lt;hex-number&gt; might start with "0x", "0X" or "$"
	 * </ul>
	 * If {@code dtcFormula} is {@code null}, {@code sga} is -1 or parsing the formula fails at some stage, the {@code troubleCode} is returned
	 * @param troubleCode
	 *            The DTC value.
	 * @param sga
	 *            The SGA.
	 * @param dtcFormula
	 *            The formula to apply to the DTC.       
	 * @return
	 *            The value resulted from applying {@code dtcFormula} or {@code troubleCode} in the case of some failure
	 */
	public static long applyDtcFormula(int troubleCode, long sga, String dtcFormula) {

		if (null == dtcFormula || -1 == sga) {
			return troubleCode;
		}
		
		// Example: "0x100+$10*SGA+DTC" with sga 5 and troubleCode 3 splits into three summands;
		// 0x100 is 256, "$10" is 16, result 256 + 5*16 + 3 = 339. The third summand and the second
		// factor are only counted, never read.
		String[] summObjs = dtcFormula.split("\\+");
		if (3 != summObjs.length) {
			return troubleCode;
		}
		
		long firstObj = interpretAsHexString(summObjs[0].trim());
		if (-1 == firstObj) {
			return troubleCode;
		}
		
		String[] factors = summObjs[1].split("\\*");
		if (2 != factors.length) {
			return troubleCode;
		}
		long secondObj = interpretAsHexString(factors[0].trim());
		if (-1 == secondObj) {
			return troubleCode;
		}
		
		// Plain long arithmetic, so a very large sga times the factor wraps without an error.
		return firstObj + (sga * secondObj) + troubleCode;
	}


	/**
	 * Strips at most one prefix ("0x", "0X" or "$") and parses the rest as base 16: "$1F" gives
	 * 31, "0x" alone gives an empty string and so -1.
	 */
	private static long interpretAsHexString(String string) {
		
		if (null == string) {
			return -1;
		}
		
		if (string.startsWith("0x")) {
			string = string.substring(2);
		}
		else if (string.startsWith("0X")) {
			string = string.substring(2);			
		}
		else if (string.startsWith("$")) {
			string = string.substring(1);			
		}
		
		try {
			return Long.parseLong(string.trim(), 16);
		}
		catch (NumberFormatException e) {
		}
		return -1;
	}


	/**
	 * Builds the whole pseudo-SDG map on each call; null when the key is absent, including for a
	 * null description, and with duplicate keys the last one in the text wins.
	 */
	public static String getSDValue(DESCRIPTION desc, String key) {
		HashMap<String, String> map = getSdgMap(desc);
		return map.get(key); // can be null...
	}


	public static boolean isHu29Export(BASEVARIANT dLayer) {
		boolean isHu29Export = false;

		// True as soon as one company data's SDGS yields the checked value for "Export-Typ";
		// getSDValue returns only the first SD with that SI, so later SDs with the same SI are not
		// checked.
		if(dLayer != null && dLayer.isSetCOMPANYDATAS()) {
			List<COMPANYDATA> companyData = dLayer.getCOMPANYDATAS().getCOMPANYDATAList();
			for (COMPANYDATA cData : companyData) {
				if(cData.getCOMPANYSPECIFICINFO().isSetSDGS()) {
					SDGS sdgs = cData.getCOMPANYSPECIFICINFO().getSDGS();
					String sdValue = getSDValue(sdgs, "Export-Typ");
					if(sdValue != null && sdValue.equals("HU29")) {
						isHu29Export = true;
						break;						
					}
				}
			}			
		}
		return isHu29Export;
	}


	public static HashSet<XmlObject> getSGBDObjects(IOdxDataStorage storage, DIAGLAYER layer) {
		// Recreated here after clearSGBDMap has set it to null.
		if (sgbdObjects == null) {
			sgbdObjects = new HashMap<String, HashSet<XmlObject>>();
		}
		// Results are cached by layer ID alone, so a later call with another storage gets the
		// first result; the returned set is the cached one, and changing it changes the cache.
		if (!sgbdObjects.containsKey(layer.getID())) {
			collectSGBDObjects(storage, layer);
		}
		return sgbdObjects.get(layer.getID());
	}
	
	public static void clearSGBDMap() {
		// After this, only getSGBDObjects may be used to collect again, since the add helpers
		// dereference the map directly.
		sgbdObjects = null;
	}


	private static void collectSGBDObjects(IOdxDataStorage storage, DIAGLAYER layer) {
		// Registering the empty set first is required: every add helper writes through get(layer
		// ID) and would fail on null.
		sgbdObjects.put(layer.getID(), new HashSet<XmlObject>());

		if (layer.isSetDIAGCOMMS()) {

			// Part 1: iterate over services
			int size = layer.getDIAGCOMMS().sizeOfDIAGSERVICEArray();
			for (int i=0; i<size; i++) {
				DIAGSERVICE service = layer.getDIAGCOMMS().getDIAGSERVICEArray(i);
				 // Only services not marked irrelevant by an SD with SI "SGBD" are walked; add
				 // returning false skips a service already collected.
				 boolean isSGBDRelevant = isSgbdRelevant(service.getSDGS());
				if (isSGBDRelevant && sgbdObjects.get(layer.getID()).add(service)) {
					// The request and every resolved positive and negative response are added, and
					// each of their params is walked for DOPs, tables and structures.
					if (service.isSetREQUESTREF()) {
						Object o1 = storage.getElementByID(service.getREQUESTREF());
						if (o1 instanceof REQUEST) {
							REQUEST request = (REQUEST) o1;
							sgbdObjects.get(layer.getID()).add(request);
							int s = request.getPARAMS().sizeOfPARAMArray();
							for (int j=0; j < s; j++) {
								PARAM p = request.getPARAMS().getPARAMArray(j);
								addPARAMToSGBDRelevantObjects(p, layer, storage);
							}
						}
					}
					if (service.isSetPOSRESPONSEREFS()) {
						for (int j=0; j<service.getPOSRESPONSEREFS().sizeOfPOSRESPONSEREFArray(); j++) {
							Object o1 = storage.getElementByID(service.getPOSRESPONSEREFS().getPOSRESPONSEREFArray(j));
							if (o1 instanceof POSRESPONSE) {
								POSRESPONSE response = (POSRESPONSE)o1;
								sgbdObjects.get(layer.getID()).add(response);

								int s = response.getPARAMS().sizeOfPARAMArray();
								for (int k=0; k < s; k++) {
									PARAM p = response.getPARAMS().getPARAMArray(k);
									addPARAMToSGBDRelevantObjects(p, layer, storage);
								}
							}
						}
					}
					if (service.isSetNEGRESPONSEREFS()) {
						int s = service.getNEGRESPONSEREFS().sizeOfNEGRESPONSEREFArray();
						for (int j=0; j<s; j++) {
							Object o1 = storage.getElementByID(service.getNEGRESPONSEREFS().getNEGRESPONSEREFArray(j));
							if (o1 instanceof NEGRESPONSE) {
								NEGRESPONSE response = (NEGRESPONSE)o1;
								sgbdObjects.get(layer.getID()).add(response);

								int si = response.getPARAMS().sizeOfPARAMArray();
								for (int k=0; k<si; k++) {
									PARAM p = response.getPARAMS().getPARAMArray(k);
									addPARAMToSGBDRelevantObjects(p, layer, storage);
								}
							}
						}
					}
				}
			}

			// Part II: iterate over jobs
			int size1 = layer.getDIAGCOMMS().sizeOfSINGLEECUJOBArray();
			// Jobs are walked like services: each input, negative-output and output param is added
			// and its referenced DOP walked.
			for (int i=0; i<size1; i++) {
				SINGLEECUJOB job = layer.getDIAGCOMMS().getSINGLEECUJOBArray(i);
				 boolean isSGBDRelevant = isSgbdRelevant(job.getSDGS());
				if (isSGBDRelevant && sgbdObjects.get(layer.getID()).add(job)) {
					if (job.isSetINPUTPARAMS()) {
						int s = job.getINPUTPARAMS().sizeOfINPUTPARAMArray();
						for (int paramIndex = 0; paramIndex < s; paramIndex++) {
							INPUTPARAM param = job.getINPUTPARAMS().getINPUTPARAMArray(paramIndex);
							sgbdObjects.get(layer.getID()).add(param);

							Object o1 = storage.getElementByID(param.getDOPBASEREF());
							if (o1 instanceof DOPBASE) {
								addDOPToSGBDRelevantObjects((DOPBASE) o1, layer, storage);
							}
						}
					}
					if (job.isSetNEGOUTPUTPARAMS()) {
						int s = job.getNEGOUTPUTPARAMS().sizeOfNEGOUTPUTPARAMArray();
						for (int paramIndex = 0; paramIndex < s; paramIndex++) {
							NEGOUTPUTPARAM param = job.getNEGOUTPUTPARAMS().getNEGOUTPUTPARAMArray(paramIndex);                                               
							sgbdObjects.get(layer.getID()).add(param);

							Object o1 = storage.getElementByID(param.getDOPBASEREF());
							if (o1 instanceof DOPBASE) {
								addDOPToSGBDRelevantObjects((DOPBASE) o1, layer, storage);
							}
						}
					}
					if (job.isSetOUTPUTPARAMS()) {
						for (int paramIndex = 0; paramIndex < job.getOUTPUTPARAMS().sizeOfOUTPUTPARAMArray(); paramIndex++) {
							OUTPUTPARAM param = job.getOUTPUTPARAMS().getOUTPUTPARAMArray(paramIndex);
							sgbdObjects.get(layer.getID()).add(param);

							Object o1 = storage.getElementByID(param.getDOPBASEREF());
							if (o1 instanceof DOPBASE) {
								addDOPToSGBDRelevantObjects((DOPBASE) o1, layer, storage);
							}
						}
					}
				}
			}
		}
	}
	
	public static boolean isSgbdRelevant(DESCRIPTION desc) {
		if (desc == null) {
			return true;
		}
		// A plain text search on the raw XML, so only the exact form "SDG(SGBD=false)" marks the
		// description irrelevant; a null description counts as relevant.
		return desc.xmlText().contains("SDG(SGBD=false)") ? false : true;
	}
	
	public static boolean isSgbdRelevant(SDGS sdgs) {
		if (sdgs == null) {
			return true;
		}
		
		try {
			// Searches SDs at any depth; only the first match counts, and only the exact string
			// "false" makes the result false.
			XmlObject[] xos = sdgs.selectPath("$this//SD[@SI='SGBD']");
			if (xos == null || xos.length == 0) {
				return true;
			}
			SD sd = (SD) xos[0];
			return "false".equals(sd.getStringValue()) ? false : true;
		} catch (Throwable e) {
			// Any error is printed and the SDGS is treated as relevant.
			System.out.println(e.getMessage());
		}
		return true;
	}
	

	public static String getSDValue(SDGS sdgs, String si) {
		if (null == sdgs) {
			return null;
		}
		
		// Only SDs directly inside top-level SDGs are checked, not nested SDGs; the first SD whose
		// SI matches wins.
		List<odx201.SDG> sdg = sdgs.getSDGList();
		for (odx201.SDG sdgElement : sdg) {
			List<SD> sd = sdgElement.getSDList();
			for (SD value : sd) {
				if (value.getSI().equals(si)) {
					return value.getStringValue();
				}
			}
		}

		return null;
	}
	
	private static long getSGAInternal(DIAGLAYER layer, IOdxDataStorage storage) {
        
        long sga = -1;
        
        // The first comparam ref that resolves to a comparam named DIAG_ADDRESS with a decimal
        // value gives the address; -1 when none does.
        if (isSetCOMPARAMREFS(layer)) {

            List<COMPARAMREF> cpRef = getCOMPARAMREFArray(layer);
            
            for (COMPARAMREF comparamref : cpRef) {
                sga = BMW_SharedMethodsFlash.getCOMPARAMValueAsLong(comparamref, storage, "DIAG_ADDRESS");
                if (sga != -1) {
                    break;
                }
            }        
        }
        return sga;
    }

	/**
	 * Provides the COMPARAMREF array of {@code layer}
	 * 
	 * @param layer
	 * 			Source to extract from
	 * 
	 * @return List of {@link COMPARAMREF}. Empty List if either layer has no comparam definitions or type is neither {@link ECUVARIANT} nor {@link BASEVARIANT}
	 */
	private static List<COMPARAMREF> getCOMPARAMREFArray(DIAGLAYER layer) {
		if (!isSetCOMPARAMREFS(layer)) {
			return Collections.emptyList();
		}
		if (layer instanceof ECUVARIANT) {
			return ((ECUVARIANT)layer).getCOMPARAMREFS().getCOMPARAMREFList();
		}
		if (layer instanceof BASEVARIANT) {
			return ((BASEVARIANT)layer).getCOMPARAMREFS().getCOMPARAMREFList();
		}
		return Collections.emptyList();
	}	
	
	private static boolean isSetCOMPARAMREFS(DIAGLAYER layer) {
		
		// Only ECU variants and base variants carry comparam refs here; all other layer types
		// report false.
		if (layer instanceof ECUVARIANT) {
			return ((ECUVARIANT)layer).isSetCOMPARAMREFS();
		}
		if (layer instanceof BASEVARIANT) {
			return ((BASEVARIANT)layer).isSetCOMPARAMREFS();
		}
		return false;
	}


	/**
	 * Extracts the value of the specified parameter as a long. The extraction is only successful if the resolved {@code COMPARAMREF} is a {@link COMPARAM} and its
	 * shortname equals {@code cpSN}. Otherwise the method returns {@code -1}.
	 * 
	 * @param cpref
	 * 			reference to the parameter to read
	 * 
	 * @param storage
	 * 			to extract the specified value
	 * 
	 * @param cpSN
	 * 			the shortname of the legal candidate. Otherwise the method does not return the value extracted from {@code cpref}. Must not be {@code null}.
	 * 
	 * @return the extracted value or {@code -1}
	 */
	public static long getCOMPARAMValueAsLong(COMPARAMREF cpref, IOdxDataStorage storage, String cpSN) {
		
		if (null == cpSN) {
			// may not find or extract DIAG_ADDRESS
			return -1;
		}
		
		// The value is parsed as decimal, so "16" gives 16 and "0x10" gives -1; a stored value of
		// -1 cannot be told apart from failure.
		COMPARAM cp = (COMPARAM) storage.getElementByID(cpref);
		if (null != cp && cpSN.equals(cp.getSHORTNAME())) {
			
			String value = cpref.getVALUE();
			
			try {
				return Long.parseLong(value);
			}
			catch (NumberFormatException e) {
			}
		}
		
		return -1;
	}
	

	private static void addBASICSTRUCTUREToSGBDRelevantObjects(BASICSTRUCTURE structure, DIAGLAYER layer, IOdxDataStorage storage) {
		// Only STRUCTURE and ENVDATA have their params walked; other basic structures are just
		// added.
		sgbdObjects.get(layer.getID()).add(structure);

		if (structure instanceof STRUCTURE) {
			STRUCTURE struct = (STRUCTURE) structure;
			int size = struct.getPARAMS().sizeOfPARAMArray();
			for (int i = 0; i<size; i++) {
				addPARAMToSGBDRelevantObjects(struct.getPARAMS().getPARAMArray(i), layer, storage);
			}
		} else if (structure instanceof ENVDATA) {
			ENVDATA data = (ENVDATA) structure;
			int size = data.getPARAMS().sizeOfPARAMArray();
			for (int i = 0; i<size; i++) {
				addPARAMToSGBDRelevantObjects(data.getPARAMS().getPARAMArray(i), layer, storage);
			}
		}
	}


	private static void addENVDATADESCToSGBDRelevantObjects(ENVDATADESC envDataDesc, DIAGLAYER layer, IOdxDataStorage storage) {
		sgbdObjects.get(layer.getID()).add(envDataDesc);
		// Inline ENVDATAs contribute only their params, while referenced ENVDATAs are resolved,
		// added themselves, and then have their params walked.
		int size = envDataDesc.getENVDATAS().sizeOfENVDATAArray();
		for (int i = 0; i<size; i++) {
			ENVDATA data = envDataDesc.getENVDATAS().getENVDATAArray(i);
			int s = data.getPARAMS().sizeOfPARAMArray();
			for (int j = 0; j<s; j++) {
				addPARAMToSGBDRelevantObjects(data.getPARAMS().getPARAMArray(j), layer, storage);
			}
		}
		int size1 = envDataDesc.getENVDATAS().sizeOfENVDATAREFArray();
		for (int i = 0; i<size1; i++) {
			Object envData = storage.getElementByID(envDataDesc.getENVDATAS().getENVDATAREFArray(i));
			if (envData instanceof ENVDATA) {
				ENVDATA data = (ENVDATA) envData;
				sgbdObjects.get(layer.getID()).add(data);
				int s = data.getPARAMS().sizeOfPARAMArray();
				for (int j = 0; j<s; j++) {
					addPARAMToSGBDRelevantObjects(data.getPARAMS().getPARAMArray(j), layer, storage);
				}
			}
		}
	}

    public static HashMap<String, String> getSdgMap(DESCRIPTION desc) {
    
        HashMap<String, String> map = new HashMap<String, String>();
        
        if (desc != null) {
            
            // Scans the serialized XML text, so every pseudo SDG written anywhere in the
            // description is found; for a repeated key the later value replaces the earlier.
            String text = desc.xmlText();
            
            Matcher m = PSEUDO_SDG_PATTERN.matcher(text);
            while (m.find()) {
                if (m.group(1).length() > 0 && m.group(2).length() > 0) {
                    map.put(m.group(1), m.group(2)); 
                }
            }
        }
        
        return map;
    }

    public static HashMap<String, String> getSdgMap(SDGS sdgs) {
        
        // A null SDGS gives an empty map; otherwise no caption filter is used.
        if (sdgs == null) {
            return new HashMap<String, String>();
        }
        
        return getSdgMap(sdgs, null);
    }

    public static HashMap<String, String> getSdgMap(SDGS sdgs, String sdgSN) {
        
        HashMap<String, String> map = new HashMap<String, String>();
        
        List<odx201.SDG> sdg = sdgs.getSDGList();
        for (odx201.SDG value : sdg) {
            // A top-level SDG whose caption starts with "SUPPLIER_SPECIFIC" is skipped together
            // with all SDGs nested in it; deeper SDGs with such captions are not skipped.
            if (value.isSetSDGCAPTION() && value.getSDGCAPTION().getSHORTNAME().startsWith("SUPPLIER_SPECIFIC")) {
                continue;
            }
            fillSdgMap(map, value, sdgSN);
        }
        
        return map;
    }

    private static void fillSdgMap(HashMap<String, String> map, odx201.SDG sdg, String sdgSN) {

        // With a caption filter, only SDs of SDGs whose caption matches are read, but recursion
        // still visits every child; SDs with an empty or unset SI are skipped.
        if (sdgSN == null || (sdg.isSetSDGCAPTION() &&  sdgSN.equals(sdg.getSDGCAPTION().getSHORTNAME()))) {
            List<SD> objs = sdg.getSDList();
            for (SD sd : objs) {
                if (sd.isSetSI() && sd.getSI().length() > 0) {
                    map.put(sd.getSI(), sd.getStringValue());
                }
            }
        }

        // Children are visited after the parent's own SDs, so for a repeated SI the value from the
        // deeper or later SDG overwrites the earlier one.
        List<odx201.SDG> sdgs = sdg.getSDGList();
        for (odx201.SDG value : sdgs) {
            fillSdgMap(map, value, sdgSN);
        }
    }

}
