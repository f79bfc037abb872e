/*
 * Checks the flash data entries in the flash part of each project document. Each entry must be
 * external flash data, late bound, in Motorola S-record or binary format, and have a file name of
 * a fixed shape. execute2 skips documents without a flash part and flash parts whose short name
 * contains GENERIC. A non-external entry gets message 1 only, while an external one may get
 * message 2 together with one of messages 3, 4 or 5.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.DATAFORMATSELECTION;
import odx201.EXTERNFLASHDATA;
import odx201.ODX;

import org.apache.xmlbeans.XmlObject;

/**
 * EXTERNFLASHDATA
 */
@SuppressWarnings("all")
public final class BMW_OB_011 extends OdxRuleBmwDefaultFlash
{
	private final static String RULE_GROUP = "BMW-Flash";
	private final static String RULE_NUMBER = "BMW_OB_011";
	private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_OB_011()
	{
	}

	/**
	 * Initializes the rule.
	 */
	public boolean init()
	{
		return true;
	}

	/**
	 * Command implementation for check routine
	 */
	public void execute(ODX notused, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage)
	{
		for (ODX odx : odxData.getOdxProject().getOdx())
		{
			execute2(odx, odxData, result, ruleLanguage);
		}
	}

	/**
	 * Command implementation for check routine
	 */
	public void execute2(ODX odx, IOdxDataStorage odxData, IMessageQueue result, String ruleLanguage)
	{
		if (!odx.isSetFLASH())
		{
			return;
		}
		XmlObject[] all = odx.selectPath("$this/FLASH/ECU-MEMS/ECU-MEM/MEM/FLASHDATAS/FLASHDATA");

		// skip GENERIC-FLASH Flash definition
		if (all.length > 0)
		{
			// The skip applies only when at least one flash data entry exists; it matches GENERIC
			// case-sensitively anywhere in the short name and drops the whole document.
			if (odx.getFLASH().getSHORTNAME().indexOf("GENERIC") >= 0)
			{
				return;
			}
		}

		for (XmlObject element : all)
		{
			if (element instanceof EXTERNFLASHDATA)
			{
				EXTERNFLASHDATA efdata = (EXTERNFLASHDATA) element;
				// Message 2 is raised when the data file's late-bound flag is false, and the
				// format check still goes on.
				if (!efdata.getDATAFILE().getLATEBOUNDDATAFILE())
				{
					writeMessage(RULE_NUMBER, 2, result, ruleLanguage, efdata, efdata.getSHORTNAME());
				}
				DATAFORMATSELECTION.Enum dataFormat = efdata.getDATAFORMAT().getSELECTION();
				// If binary or S-Record
				if (dataFormat.equals(DATAFORMATSELECTION.MOTOROLA_S) || dataFormat.equals(DATAFORMATSELECTION.BINARY))
				{
					String filename = efdata.getDATAFILE().getStringValue();
					if (dataFormat.equals(DATAFORMATSELECTION.MOTOROLA_S))
					{
						if (!filename.matches("\\*[/\\\\][A-Za-z]{4}_[0-9A-Fa-f]{8}\\.msr\\.\\*"))
						{
							writeMessage(RULE_NUMBER, 4, result, ruleLanguage, efdata, efdata.getSHORTNAME());
						}
					}
					else if (dataFormat.equals(DATAFORMATSELECTION.BINARY))
					{
						// The binary pattern has the same shape, with .bin. in place of .msr.
						if (!filename.matches("\\*[/\\\\][A-Za-z]{4}_[0-9A-Fa-f]{8}\\.bin\\.\\*"))
						{
							writeMessage(RULE_NUMBER, 5, result, ruleLanguage, efdata, efdata.getSHORTNAME());
						}
					}
				}
				else
				{
					// Any data format other than Motorola S-record or binary gets message 3, and
					// no file name check is made.
					writeMessage(RULE_NUMBER, 3, result, ruleLanguage, efdata, efdata.getSHORTNAME());
				}
			} else
			{
				writeMessage(RULE_NUMBER, 1, result, ruleLanguage, element);
			}
		}
	}

	/**
	 * Get the rule level of the current check, e.g.,warning or error
	 * 
	 * @return EnumSeverity the rule level.
	 */
	@Override
	public EnumSeverity getLevel()
	{
		return RULE_SEVERITY;
	}

	/**
	 * Get the rule group name
	 * 
	 * @return the rule group.
	 */
	public String getRuleGroupName()
	{
		return RULE_GROUP;
	}

	/**
	 * Returns the long description of the rule.
	 */
	public String getDescription(String language)
	{
		String ruleKey = RULE_NUMBER + "-ld";
		return getRuleDescription(language, ruleKey);
	}
}
