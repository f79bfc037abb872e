/*
 * Checks every diagnostic layer of every ODX document in the project: each SINGLE-ECU-JOB that
 * declares NEG-OUTPUT-PARAMS must have the three error parameters by short name. Those error
 * parameters that resolve to a DATAOBJECTPROP must also use A_UNICODE_2_STRING as their base data
 * type. execute walks the project's ODX array and hands each document to execute2, which does all
 * the work. execute2 reports through writeMessage, with case 1 for a missing name and case 2 for a
 * wrong type. No state is kept between calls.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import odx201.DATAOBJECTPROP;
import odx201.DATATYPE;
import odx201.DIAGLAYER;
import odx201.DOPBASE;
import odx201.NEGOUTPUTPARAM;
import odx201.ODX;
import odx201.SINGLEECUJOB;

/*
 * Two different cases: 
 *  - BMW_OB_049_01: Each SINGLE-ECU-JOB with NEG-OUTPUT-PARAMS shall have NEG-OUTPUT-PARAMs
 *       with the ShortNames "ERROR_CODE", "ERROR_DESC" and "ERROR_SEVERITY".
 *  
 *  - BMW_OB_049_02: The DOP of the NEG-OUTPUT-PARAMs "ERROR_CODE", "ERROR_DESC" and
 *       "ERROR_SEVERITY" shall have the base datatype A_UNICODE2STRING.
 */
public final class BMW_OB_049 extends OdxRuleBmwDefaultFlash
{
	private final static String RULE_GROUP = "BMW-Flash";
	private static final String RULE_NUMBER = "BMW_OB_049";
	private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;
	
	/**
	 * The three short names required among a job's negative output parameters; matching uses
	 * String.equals, so it is exact and case-sensitive.
	 */
	private final static String ERROR_CODE = "ERROR_CODE";
	private final static String ERROR_DESC = "ERROR_DESC";
	private final static String ERROR_SEVERITY = "ERROR_SEVERITY";
	
	@Override
	public boolean init()
	{
		return true;
	}
	
	@Override
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{  
		// The document passed in is ignored; every ODX of the project in storage is checked
		// instead.
		ODX[] odxArray = storage.getOdxProject().getOdx();
		for(ODX odx : odxArray)
		{
			execute2(odx, storage, mq, lang);
		}
	}
	
	public void execute2(ODX odx, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{  
		DIAGLAYER[] diagLayer = storage.getDiagLayers(odx);

		for(DIAGLAYER layer : diagLayer)
		{
			if(layer.isSetDIAGCOMMS())
			{
				int size=layer.getDIAGCOMMS().sizeOfSINGLEECUJOBArray();
				for(int j=0;j<size;j++){
					SINGLEECUJOB job=layer.getDIAGCOMMS().getSINGLEECUJOBArray(j);
					// The flags are reset for each job, so a hit in one job never satisfies the
					// check for the next.
					boolean errorCode=false;
					boolean errorDesc=false;
					boolean errorSeverity=false;
					
					if(job.isSetNEGOUTPUTPARAMS())
					{
						int s=job.getNEGOUTPUTPARAMS().sizeOfNEGOUTPUTPARAMArray();
						// The loop stops as soon as all three flags are set, so parameters after
						// that point are neither matched nor type-checked.
						for(int k=0;k<s && (!errorCode || !errorDesc || !errorSeverity);k++)
						{
							NEGOUTPUTPARAM outparam=job.getNEGOUTPUTPARAMS().getNEGOUTPUTPARAMArray(k);
							if(outparam.getSHORTNAME().equals(ERROR_CODE)) {
								errorCode=true;
								// The DOP reference is resolved by ID, and only a DATAOBJECTPROP
								// result is type-checked; a reference that resolves to any other
								// kind of DOP passes case 2 without a message.
								DOPBASE base=(DOPBASE)storage.getElementByID(outparam.getDOPBASEREF());
								if(base instanceof DATAOBJECTPROP) {
									DATAOBJECTPROP prop=(DATAOBJECTPROP)base;
									if(!prop.getDIAGCODEDTYPE().getBASEDATATYPE().equals(DATATYPE.A_UNICODE_2_STRING))
									{
										// Case 2 is anchored at the job and names the element type
										// by its XMLBeans schema type local name, plus the
										// offending short name.
										writeMessage(RULE_NUMBER, 2, mq, lang, job,
												NEGOUTPUTPARAM.type.getName().getLocalPart(), ERROR_CODE);
									}
								}
							} else if(outparam.getSHORTNAME().equals(ERROR_DESC)) {
								errorDesc=true;
								DOPBASE base=(DOPBASE)storage.getElementByID(outparam.getDOPBASEREF());
								if(base instanceof DATAOBJECTPROP) {
									DATAOBJECTPROP prop=(DATAOBJECTPROP)base;
									if(!prop.getDIAGCODEDTYPE().getBASEDATATYPE().equals(DATATYPE.A_UNICODE_2_STRING))
									{
										writeMessage(RULE_NUMBER, 2, mq, lang, job,
												NEGOUTPUTPARAM.type.getName().getLocalPart(), ERROR_DESC);
									}
								}
							} else if(outparam.getSHORTNAME().equals(ERROR_SEVERITY)){
								errorSeverity=true;
								DOPBASE base=(DOPBASE)storage.getElementByID(outparam.getDOPBASEREF());
								if(base instanceof DATAOBJECTPROP) {
									DATAOBJECTPROP prop=(DATAOBJECTPROP)base;
									if(!prop.getDIAGCODEDTYPE().getBASEDATATYPE().equals(DATATYPE.A_UNICODE_2_STRING))
									{
										writeMessage(RULE_NUMBER, 2, mq, lang, job,
												NEGOUTPUTPARAM.type.getName().getLocalPart(), ERROR_SEVERITY);
									}
								}
							}
						}
						// These checks run only for jobs that have NEG-OUTPUT-PARAMS at all. For
						// example, a job with only ERROR_CODE and ERROR_DESC yields a single case
						// 1 message, for ERROR_SEVERITY.
						if(!errorCode) {
							writeMessage(RULE_NUMBER, 1, mq, lang, job,
									job.getSHORTNAME(), NEGOUTPUTPARAM.type.getName().getLocalPart(), ERROR_CODE);
						}
						if(!errorDesc) {
							writeMessage(RULE_NUMBER, 1, mq, lang, job,
									job.getSHORTNAME(), NEGOUTPUTPARAM.type.getName().getLocalPart(), ERROR_DESC);
						}
						if(!errorSeverity) {
							writeMessage(RULE_NUMBER, 1, mq, lang, job,
									job.getSHORTNAME(), NEGOUTPUTPARAM.type.getName().getLocalPart(), ERROR_SEVERITY);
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
		// The description text is looked up under the rule number followed by -ld.
		String key = RULE_NUMBER + "-ld";
		return getRuleDescription(lang, key);
	}
}
