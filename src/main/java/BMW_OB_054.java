/*
 * Checks the naming of LOGICAL-LINKs in each ODX document that has a VEHICLE-INFO-SPEC. For every
 * logical link below that element, execute2 resolves the physical vehicle link and compares names.
 * When the link has a base variant reference, execute2 builds the expected name from the base
 * variant short name, the DIAG_ADDRESS returned by getDiagAddress and the physical link name. Two
 * maps filled during that pass are read afterwards to report base variants without any correctly
 * named link. Findings go to writeMessage as cases 1 to 5.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import odx201.BASEVARIANT;
import odx201.COMPARAM;
import odx201.LINKCOMPARAMREF;
import odx201.LOGICALLINK;
import odx201.ODX;
import odx201.ODXLINK;
import odx201.PHYSICALVEHICLELINK;

import org.apache.xmlbeans.XmlObject;

/*
 * BMW_OB_054_01:
 * The LOGICAL-LINK ShortName must end with the ShortName of its PHYSICAL-VEHICLE-LINK
 * (without a trailing _DIRECT).
 * BMW_OB_054_02:
 * A LOGICAL-LINK ShortName starting with <base variant short name>_<diag address>_
 * must continue with the name of the physical vehicle link.
 * BMW_OB_054_03:
 * For each BaseVariant a LOGICAL-LINK named
 * <base variant short name>_<diag address>_<physical vehicle link name> must exist.
 * BMW_OB_054_04:
 * The DIAG_ADDRESS value is not a valid number.
 * BMW_OB_054_05:
 * No valid DIAG_ADDRESS exists for the LOGICAL-LINK.
 */

public final class BMW_OB_054 extends OdxRuleBmwDefaultFlash
{
	private final static String RULE_GROUP = "BMW-Flash";
	private final static String RULE_NUMBER = "BMW_OB_054";
	private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	@Override
	public boolean init()
	{
		return true;
	}

	@Override
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{  
		ODX[] odxArray = storage.getOdxProject().getOdx();
		for(ODX odx : odxArray)
		{
			// The maps are local to execute2, so the per-base-variant counts cover the links of
			// one document only.
			execute2(odx, storage, mq, lang);
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	public void execute2(ODX odx, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{
		if(!odx.isSetVEHICLEINFOSPEC())
		{
			return;
		}

		// Counts, per base variant short name, the links whose name equals the expected name; an
		// entry of 0 marks a variant that has links but none named correctly.
		HashMap<String, Integer> baseVarToNumberOfValidLinks = new HashMap<>();
		// Collects the link names seen per base variant; they are used only to list them in the
		// case 3 message.
		HashMap<String, HashSet<String>> baseVarToLogicalLink = new HashMap<>();

		// The path selects LOGICAL-LINK elements at any depth, so the links of every vehicle
		// information are covered; each result is cast to LOGICALLINK.
		XmlObject[] logicalLinks =
			odx.getVEHICLEINFOSPEC().selectPath("$this//LOGICAL-LINK");
		for(XmlObject link: logicalLinks)
		{
			LOGICALLINK logicalLink = (LOGICALLINK) link;
			String linkName = logicalLink.getSHORTNAME();

			ODXLINK pvlLink = logicalLink.getPHYSICALVEHICLELINKREF();
			XmlObject target = storage.getElementByID(pvlLink);
			// Links whose physical link reference does not resolve to a PHYSICALVEHICLELINK are
			// skipped without a message.
			if(target instanceof PHYSICALVEHICLELINK)
			{
				PHYSICALVEHICLELINK physLink = (PHYSICALVEHICLELINK) target;
				String physLinkName = physLink.getSHORTNAME();
				if(physLinkName.endsWith("_DIRECT"))
				{
					// Seven is the length of "_DIRECT", so for example BUS1_DIRECT becomes BUS1
					// before the suffix comparison.
					physLinkName = physLinkName.substring(0, physLinkName.length() - 7);
				}
				if(!(linkName.endsWith(physLinkName)))
				{
					writeMessage(RULE_NUMBER, 1, mq, lang, logicalLink);
				}
				else
				{
					// Only links that pass case 1 reach the address-based checks and the
					// per-variant counting.
					if(logicalLink.isSetBASEVARIANTREF())
					{
						target = storage.getElementByID(logicalLink.getBASEVARIANTREF());
						if(target instanceof BASEVARIANT)
						{
							BASEVARIANT layer = (BASEVARIANT) target;

							String diagAddress = getDiagAddress(logicalLink, storage, mq, lang);
							// A null address means case 4 or case 5 was already reported inside
							// getDiagAddress; the link then counts toward no base variant.
							if(diagAddress != null)
							{
								String layerName = layer.getSHORTNAME();
								String expectedName = layerName + "_" + diagAddress + "_" + physLinkName;
								String ersterTeil = layerName + "_" + diagAddress + "_";
								// Worked example: layer ECU1 with address 0A gives the prefix
								// ECU1_0A_. A link named ECU1_0A_XBUS1 with physical name BUS1
								// passes case 1 because it ends with BUS1. Its remainder, XBUS1,
								// differs from BUS1, so case 2 reports it with the expected name
								// ECU1_0A_BUS1.
								if(linkName.startsWith(ersterTeil) && !linkName.substring(ersterTeil.length()).equals(physLinkName))
								{
									writeMessage(RULE_NUMBER, 2, mq, lang, logicalLink,
									        linkName, expectedName);
								}
								if (linkName.equals(expectedName))
								{
									Integer n = baseVarToNumberOfValidLinks.get(layerName);
									n = (n == null) ? 1 : n + 1;
									baseVarToNumberOfValidLinks.put(layerName, n);
								}
								else
								{
									Integer n = baseVarToNumberOfValidLinks.get(layerName);
									// A mismatch stores 0 only for a variant not yet seen, so the
									// variant enters the map; an existing count is left unchanged.
									baseVarToNumberOfValidLinks.put(layerName, (n == null) ? 0 : n);
								}
								// The set is created on first use and drops repeated link names.
								HashSet<String> set = baseVarToLogicalLink.computeIfAbsent(layerName, k -> new HashSet<>());
								set.add(linkName);
							}
						}
					}
				}
			}
		}

		for (Map.Entry<String, Integer> stringIntegerEntry : baseVarToNumberOfValidLinks.entrySet())
		{
			String bv = stringIntegerEntry.getKey();
			Integer n = stringIntegerEntry.getValue();
			// Only variants whose count stayed 0 get case 3; a variant whose links all failed case
			// 1 or had no address never enters the map and is not reported.
			if (n == 0)
			{
				writeMessage(RULE_NUMBER, 3, mq, lang, odx,
						bv, baseVarToLogicalLink.get(bv));
			}
		}
	}

	/**
	 * @param logicalLink the LogicalLink whose LinkComparamRefs are searched
	 * @param storage the ODX data storage
	 * @param mq an instance of a message queue implementation
	 * @param lang the language string defining the lang parameter of the messages
	 * @return the DIAG_ADDRESS as one Byte (two character long) hex String or null in case that there is no valid such parameter
	 */
	private String getDiagAddress(LOGICALLINK logicalLink,
			IOdxDataStorage storage, IMessageQueue mq, String lang)
	{
		if(logicalLink.isSetLINKCOMPARAMREFS())
		{
			List<LINKCOMPARAMREF> refs = 
					logicalLink.getLINKCOMPARAMREFS().getLINKCOMPARAMREFList();
			// The first DIAG_ADDRESS comparam whose reference value parses wins; references
			// resolving to other comparams, or to no COMPARAM, are skipped.
			for(LINKCOMPARAMREF ref : refs)
			{
				XmlObject target = storage.getElementByID(ref);
				if(!(target instanceof COMPARAM))
				{
					continue;
				}
				COMPARAM cp = (COMPARAM) target;
				if(!(cp.getSHORTNAME().equals("DIAG_ADDRESS")))
				{
					continue;
				}
				try
				{
					// Integer.parseInt accepts only decimal digits with an optional sign, so a
					// value such as "0x12" throws. Case 4 is then reported and the search
					// continues with the next reference.
					int value = Integer.parseInt(ref.getVALUE());
					return BMW_SharedMethodsFlash.get1ByteHex(value);
				}
				catch (Exception e) // value is not a valid number
				{
					writeMessage(RULE_NUMBER, 4, mq, lang,
							ref, ref.getVALUE());
				}
			}
		}
		// Also reached after case 4 failures, so a link whose only DIAG_ADDRESS value is
		// unparsable gets both case 4 and case 5.
		writeMessage(RULE_NUMBER, 5, mq, lang, logicalLink);
		return null;
	}

	@Override
	public EnumSeverity getLevel()
	{
		return RULE_SEVERITY;
	}

	@Override
	public String getRuleGroupName()
	{
		return RULE_GROUP;
	}

	@Override
	public String getDescription(String lang)
	{
		String key = RULE_NUMBER + "-ld";
		return getRuleDescription(lang, key);
	}
}
