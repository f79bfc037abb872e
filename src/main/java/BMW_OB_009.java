/*
 * Reports optional elements that are present in the flash part of each project document, the
 * reverse of a missing-element check. execute2 makes three passes over the flash memory layout:
 * ECU memories, then sessions, then data blocks. The same result array is reused, so all memory
 * messages come before session messages and those come before data block messages. Each element
 * found is reported on its own by short name, and one element can raise several messages.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.DATABLOCK;
import odx201.ECUMEM;
import odx201.ODX;
import odx201.SESSION;

import org.apache.xmlbeans.XmlObject;

/**
 * ECUMEM, SESSION, DATABLOCK
 */
@SuppressWarnings("all")
public final class BMW_OB_009 extends OdxRuleBmwDefaultFlash
{
	private final static String RULE_GROUP = "BMW-Flash";
	private final static String RULE_NUMBER = "BMW_OB_009";
	private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_OB_009()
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
		// All documents of the loaded project are checked, not just the one passed to execute.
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
		// Documents without a flash part yield no messages.
		if (!odx.isSetFLASH())
		{
			return;
		}
		XmlObject[] all = odx.selectPath("$this/FLASH/ECU-MEMS/ECU-MEM");
		for (XmlObject xmlObject : all)
		{
			ECUMEM ecu_mem = (ECUMEM) xmlObject;
			if (ecu_mem.isSetPHYSMEM())
			{
				writeMessage(RULE_NUMBER, 1, result, ruleLanguage, ecu_mem, ecu_mem.getSHORTNAME());
			}
			if (ecu_mem.isSetPROJECTINFOS())
			{
				writeMessage(RULE_NUMBER, 2, result, ruleLanguage, ecu_mem, ecu_mem.getSHORTNAME());
			}
		}
		// The session pass uses message numbers 3 and 9, with 4 to 8 taken by the data block pass
		// below.
		all = odx.selectPath("$this/FLASH/ECU-MEMS/ECU-MEM/MEM/SESSIONS/SESSION");
		for (XmlObject xmlObject : all)
		{
			SESSION session = (SESSION) xmlObject;
			if (session.isSetCHECKSUMS())
			{
				writeMessage(RULE_NUMBER, 3, result, ruleLanguage, session, session.getSHORTNAME());
			}
			if (session.isSetEXPECTEDIDENTS())
			{
				writeMessage(RULE_NUMBER, 9, result, ruleLanguage, session, session.getSHORTNAME());
			}
		}
		// Each data block is checked for five elements independently; for example, a block with
		// SEGMENTS and FILTERS gets messages 4 and 5.
		all = odx.selectPath("$this/FLASH/ECU-MEMS/ECU-MEM/MEM/DATABLOCKS/DATABLOCK");
		for (XmlObject xmlObject : all)
		{
			DATABLOCK datablock = (DATABLOCK) xmlObject;
			if (datablock.isSetSEGMENTS())
			{
				writeMessage(RULE_NUMBER, 4, result, ruleLanguage, datablock, datablock.getSHORTNAME());
			}
			if (datablock.isSetFILTERS())
			{
				writeMessage(RULE_NUMBER, 5, result, ruleLanguage, datablock, datablock.getSHORTNAME());
			}
			if (datablock.isSetSECURITYS())
			{
				writeMessage(RULE_NUMBER, 6, result, ruleLanguage, datablock, datablock.getSHORTNAME());
			}
			if (datablock.isSetOWNIDENTS())
			{
				writeMessage(RULE_NUMBER, 7, result, ruleLanguage, datablock, datablock.getSHORTNAME());
			}
			if (datablock.isSetTARGETADDROFFSET())
			{
				writeMessage(RULE_NUMBER, 8, result, ruleLanguage, datablock, datablock.getSHORTNAME());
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
