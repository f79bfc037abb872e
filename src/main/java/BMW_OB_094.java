/*
 * Checks the logical links of every vehicle information in every ODX document from storage, using
 * the comparam reference with one fixed ID. A first pass collects the values of bus links and
 * reports any value that is not two characters long. Which links count as bus links depends on
 * whether the vehicle information short name ends in _DIRECT. A second pass splits the same
 * comparam value of every non-bus link into two-character pieces. It reports an odd length and any
 * piece missing from the collected bus values. Both passes work on the links of one vehicle
 * information only.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;
import java.util.List;

import odx201.LINKCOMPARAMREF;
import odx201.LOGICALLINK;
import odx201.ODX;
import odx201.VEHICLEINFORMATION;

/**
 * Der Wert des per ID referenzierten CP eines LL BUS_<segment1>_<segment2> (bzw. DIRECT_BUS_...
 * in einer VEHICLE-INFORMATION, deren ShortName auf _DIRECT endet) muss genau 2 Zeichen lang sein.
 * Es darf kein anderer LL ShortName existieren, dessen CP-Wert mindestens einen 2-stelligen Wert
 * besitzt, der in keinem CP-Wert der BUS-LLs derselben VEHICLE-INFORMATION vorhanden ist.
 * Es darf kein anderer LL ShortName existieren, dessen CP-Wertlänge nicht durch 2 teilbar ist.
 */
public final class BMW_OB_094 extends OdxRuleBmwDefaultFlash
{
	private final static String RULE_GROUP = "BMW-Flash";
	private final static String RULE_NUMBER = "BMW_OB_094";
	private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	@Override
	public boolean init()
	{
		return true;
	}

	@Override
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{
		// The document passed in is ignored; every ODX held by storage is checked.
		ODX[] odxArray = storage.getAllOdx();

		for(ODX odx : odxArray)
		{
			if(!odx.isSetVEHICLEINFOSPEC())
			{
				continue;
			}
			List<VEHICLEINFORMATION> viArray = 
					odx.getVEHICLEINFOSPEC().getVEHICLEINFORMATIONS().getVEHICLEINFORMATIONList();
			
			for(VEHICLEINFORMATION vehicleinformation : viArray)
			{
				boolean isDirectVI = false; 
				if(!vehicleinformation.isSetLOGICALLINKS())
				{
					continue;
				}
				
				if(vehicleinformation.getSHORTNAME().endsWith("_DIRECT"))
				{
					isDirectVI = true;
				}
				
				List<LOGICALLINK> logLinkArray = 
						vehicleinformation.getLOGICALLINKS().getLOGICALLINKList();
				// Filled by the first pass and read only by the second; it is created anew for
				// each vehicle information.
				HashSet<String> buswerteSet = new HashSet<>();
				
				for(LOGICALLINK ll : logLinkArray)
				{
					if(!ll.isSetLINKCOMPARAMREFS())
					{
						continue;
					}
					// In a _DIRECT vehicle information only DIRECT_BUS_ links are collected,
					// elsewhere only BUS_ links.
					if((!isDirectVI && ll.getSHORTNAME().startsWith("BUS_"))
							|| (isDirectVI && ll.getSHORTNAME().startsWith("DIRECT_BUS_")))
					{
						List<LINKCOMPARAMREF> comparamRefArray =
								ll.getLINKCOMPARAMREFS().getLINKCOMPARAMREFList();
						for(LINKCOMPARAMREF linkcomparamref : comparamRefArray)
						{
							if(linkcomparamref.getIDREF().equals(
									"id-648c2dbb-c2fa-48d0-9d4f-7ca4a6f820b1"))
							{
								if(linkcomparamref.getVALUE().length() != 2)
								{
									writeMessage(RULE_NUMBER, 2, mq, lang,
											ll, ll.getSHORTNAME(), linkcomparamref.getVALUE());
								}
								// The value is added even when case 2 fired, so a wrong-length bus
								// value still counts in the second pass; the break keeps only the
								// first matching reference per link.
								buswerteSet.add(linkcomparamref.getVALUE());
								break;
							}
						}
					}
				}
				
				for(LOGICALLINK ll : logLinkArray)
				{
					if(!ll.isSetLINKCOMPARAMREFS())
					{
						continue;
					}
					
					// Both prefixes are excluded whatever isDirectVI is, so no bus link is checked
					// in the second pass.
					if(!ll.getSHORTNAME().startsWith("BUS_") 
							&& !ll.getSHORTNAME().startsWith("DIRECT_BUS_"))
					{
						List<LINKCOMPARAMREF> comparamRefArray =
								ll.getLINKCOMPARAMREFS().getLINKCOMPARAMREFList();
						for(LINKCOMPARAMREF linkcomparamref : comparamRefArray)
						{
							if(linkcomparamref.getIDREF().equals(
									"id-648c2dbb-c2fa-48d0-9d4f-7ca4a6f820b1"))
							{
								// check multiple of 2
								String comparamValue = linkcomparamref.getVALUE();
								
								// An odd length reports case 3, but the full pairs are still
								// checked; the trailing single character is never looked at.
								if(comparamValue.length() % 2 == 1)
								{
									writeMessage(RULE_NUMBER, 3, mq, lang,
											ll, ll.getSHORTNAME(), comparamValue);
								}
								
								String value;
								HashSet<String> alreadyChecked = new HashSet<>();
								// The loop runs while a full pair remains. For "0A0A1C" with bus
								// values {0A}, the second 0A is skipped as already checked, and 1C
								// is reported as case 1.
								for(int e = 0; e * 2 + 2 <= comparamValue.length(); e++)
								{
									if(comparamValue.length() == e * 2 + 2)
									{
										value = comparamValue.substring(e * 2);
									}
									else
									{
										value = comparamValue.substring(e * 2, e * 2 + 2);
									}
									// add returns false for a repeated piece, so each distinct
									// piece is reported at most once per link.
									if(!alreadyChecked.add(value))
									{
										continue;
									}
									if(!buswerteSet.contains(value))
									{
										writeMessage(RULE_NUMBER, 1, mq, lang,
												ll, ll.getSHORTNAME(), value);
									}
								}
								break;
							}
						}
					}
				}
			}
		}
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
