/*
 * Reports an ECU variant whose patterns equal, at some shared position, the pattern of an ECU
 * variant checked earlier, considering only variants with a base variant parent. execute clears
 * the two instance maps and runs execute2 per ODX document. execute2 stores storage, mq and lang
 * in fields for checkEcuVariant, then passes each ECU variant to it. createAndCheckEVPWrapper
 * wraps the variant's patterns, compares them position by position with every variant registered
 * so far, and registers the variant only when no conflict is found. Since the maps span all
 * documents of a run, document and variant order decide which variant gets reported.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import odx201.BASEVARIANT;
import odx201.DIAGLAYER;
import odx201.DIAGLAYERCONTAINER;
import odx201.ECUVARIANT;
import odx201.ECUVARIANTPATTERN;
import odx201.MATCHINGPARAMETER;
import odx201.ODX;
import odx201.PARENTREF;

/*
 * BMW_OB_060:
 * An ECUVARIANT with a BASEVARIANT parent must not have an ECUVARIANTPATTERN that
 * matches the ECUVARIANTPATTERN at the same position of any previously checked ECUVARIANT
 * of the project.
 */
public final class BMW_OB_060 extends OdxRuleBmwDefaultFlash
{
	private final static String RULE_GROUP = "BMW-Flash";
	private static final String RULE_NUMBER = "BMW_OB_060";
	private final static EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	/**
	 * Set by execute2 before checkEcuVariant runs, because checkEcuVariant takes no storage parameter.
	 */
	private IOdxDataStorage storage = null;
	/**
	 * Groups ECU variants by the short name of their base variant parent; cleared at the start of
	 * each execute.
	 */
	private final HashMap<String, HashSet<ECUVARIANT>> mapBVnameToEVs = new HashMap<>();
	/**
	 * Holds registered variants and their wrapped patterns; a conflicting variant is never added,
	 * so later variants are compared only against non-conflicting ones.
	 */
	private final HashMap<ECUVARIANT, Vector<ECUVARIANTPATTERNWrapper>> vectorsOfEVPatternWrapper = new HashMap<>();
	private String lang = null;
	private IMessageQueue mq = null;

	@Override
	public boolean init()
	{
		return true;
	}

	@Override
	public void execute(ODX notused, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{
		// Clearing here keeps variants from an earlier run of the same rule instance from causing
		// conflicts.
		mapBVnameToEVs.clear();
		vectorsOfEVPatternWrapper.clear();
		ODX[] odxArray = storage.getOdxProject().getOdx();
		for(ODX odx : odxArray)
		{
			execute2(odx, storage, mq, lang);
		}
	}

	public void execute2(ODX odx, IOdxDataStorage storage, IMessageQueue mq, String lang)
	{
		if(!odx.isSetDIAGLAYERCONTAINER())
		{
			return;
		}
		this.storage = storage;
		this.lang = lang;
		this.mq = mq;
		DIAGLAYERCONTAINER dlc = odx.getDIAGLAYERCONTAINER();
		if (!dlc.isSetECUVARIANTS())
		{
			return;
		}
		List<ECUVARIANT> ev = dlc.getECUVARIANTS().getECUVARIANTList();
		for (ECUVARIANT ecuvariant : ev)
		{
			checkEcuVariant(ecuvariant);
		}
	}

	private void checkEcuVariant(ECUVARIANT ev)
	{
		if (!ev.isSetECUVARIANTPATTERNS())
		{
			return;
		}
		// Variants without patterns or without parents are skipped entirely and are not registered
		// for later comparison.
		if (!ev.isSetPARENTREFS()) 
		{
			return;
		}
		List<PARENTREF> pr = ev.getPARENTREFS().getPARENTREFList();
		for (PARENTREF parentref : pr)
		{
			// The cast expects the reference to resolve to a diagnostic layer; parents that are
			// not base variants are skipped.
			DIAGLAYER dl = (DIAGLAYER) storage.getElementByID(parentref);
			if (!(dl instanceof BASEVARIANT))
			{
				continue;
			}
			HashSet<ECUVARIANT> set = mapBVnameToEVs.computeIfAbsent(dl.getSHORTNAME(), k -> new HashSet<>(0));
			set.add(ev);

			// This runs only for the first base variant parent; the break below keeps a variant
			// with several such parents from being compared and registered twice.
			ECUVARIANT conflictingEV = createAndCheckEVPWrapper(ev);
			if (null != conflictingEV)
			{
				writeMessage(RULE_NUMBER, 1, mq, lang,
						ev, ev.getSHORTNAME(), conflictingEV.getSHORTNAME());
			}
			break; // only the first base variant parent is considered
		}
	}

	private ECUVARIANT createAndCheckEVPWrapper(ECUVARIANT ev)
	{
		List<ECUVARIANTPATTERN> evp = ev.getECUVARIANTPATTERNS().getECUVARIANTPATTERNList();

		Vector<ECUVARIANTPATTERNWrapper> evpwVector = new Vector<>(0);
		for (ECUVARIANTPATTERN ecuvariantpattern : evp)
		{
			evpwVector.add(new ECUVARIANTPATTERNWrapper(ecuvariantpattern));
		}
		
		// HashMap key order is unspecified, so when several registered variants conflict, which
		// one is named is not fixed.
		for (ECUVARIANT o : vectorsOfEVPatternWrapper.keySet())
		{
			Vector<ECUVARIANTPATTERNWrapper> elem = vectorsOfEVPatternWrapper.get(o);
			// Only the common prefix of both pattern lists is compared; lists of 3 and 2 patterns
			// compare positions 0 and 1, and one equal position is enough.
			int min = elem.size();
			if (evpwVector.size() < min)
			{
				min = evpwVector.size();
			}
			for (int i = 0; i < min; i++)
			{
				// equals is called on the registered wrapper. It tests whether every matching
				// parameter of the earlier pattern has an equal counterpart in the new one, so
				// extra parameters in the new pattern do not prevent a match.
				if (elem.get(i).equals(evpwVector.get(i)))
				{
					return o;
				}
			}
		}
		vectorsOfEVPatternWrapper.put(ev, evpwVector);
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

	/**
	 * Wraps a MATCHINGPARAMETER to provide a hash code built from the
	 * DIAG-COMM, the OUT-PARAM-IF and the expected value.
	 * No equals() is defined, so instances are compared by reference.
	 */
	@SuppressWarnings("UnqualifiedInnerClassAccess")
	static class MATCHINGPARAMETERWrapper
	{
		MATCHINGPARAMETER mp;

		public MATCHINGPARAMETERWrapper(MATCHINGPARAMETER mp)
		{
			this.mp = mp;
		}

		@Override
		public int hashCode()
		{
			// Two parameters with the same DIAG-COMM name, OUT-PARAM-IF name and expected value
			// always give the same code; the pattern wrapper compares the three values themselves.
			return mp.getDIAGCOMMSNREF().getSHORTNAME().hashCode()
			+ mp.getOUTPARAMIFSNREF().getSHORTNAME().hashCode()
			+ mp.getEXPECTEDVALUE().hashCode();
		}

	}

	/**
	 * Wraps an ECUVARIANTPATTERN with the set of its MATCHINGPARAMETERWrappers.
	 * Another wrapper is regarded as equal if it contains a MATCHINGPARAMETERWrapper
	 * with the same DIAG-COMM, OUT-PARAM-IF and expected value for each of the MATCHINGPARAMETERWrappers of this one.
	 */
	@SuppressWarnings("UnqualifiedInnerClassAccess")
	static class ECUVARIANTPATTERNWrapper
	{
		ECUVARIANTPATTERN evp;
		/**
		 * MATCHINGPARAMETERWrapper keeps reference equality, so this set never merges two
		 * parameters, even ones with equal hash codes.
		 */
		HashSet<MATCHINGPARAMETERWrapper> set;

		public ECUVARIANTPATTERNWrapper(ECUVARIANTPATTERN evp)
		{
			this.evp = evp;
			set = new HashSet<>(0);
			List<MATCHINGPARAMETER> mp = evp.getMATCHINGPARAMETERS().getMATCHINGPARAMETERList();
			for (MATCHINGPARAMETER matchingparameter : mp)
			{
				set.add(new MATCHINGPARAMETERWrapper(matchingparameter));
			}

		}

		/**
		 * in this case the hash code is made from all hash codes.
		 * @return the code of the sum of the hashcodes.
		 */
		@Override
		public int hashCode()
		{
			// The sum does not depend on set iteration order, so wrappers with the same parameter
			// content give equal codes.
			int hashcode = 0;
			for (MATCHINGPARAMETERWrapper o : set) {
				hashcode += o.hashCode();
			}
			return hashcode;
		}

		@SuppressWarnings("ObjectEquality")
		@Override
		public boolean equals(Object anotherEVP)
		{
			if (! (anotherEVP instanceof ECUVARIANTPATTERNWrapper))
			{
				return false;
			}
			ECUVARIANTPATTERNWrapper evpw = (ECUVARIANTPATTERNWrapper) anotherEVP;
			// With an empty parameter set, this returns true for any other pattern wrapper.
			for (MATCHINGPARAMETERWrapper matchingparameterWrapper : set)
			{
				if (! evpw.containsMATCHINGPARAMETERWrapper(matchingparameterWrapper))
				{
					return false;
				}
			}
			return true;
		}

		private boolean containsMATCHINGPARAMETERWrapper(MATCHINGPARAMETERWrapper elem)
		{
			// MATCHINGPARAMETERWrapper has no equals(), so set.contains() would
			// only compare references; the three values are compared instead.
			for (MATCHINGPARAMETERWrapper elem2 : set)
			{
				// Linear scan comparing the values, as a sum of hash codes can be equal for different ones.
				if (elem2.mp.getDIAGCOMMSNREF().getSHORTNAME().equals(elem.mp.getDIAGCOMMSNREF().getSHORTNAME())
					&& elem2.mp.getOUTPARAMIFSNREF().getSHORTNAME().equals(elem.mp.getOUTPARAMIFSNREF().getSHORTNAME())
					&& elem2.mp.getEXPECTEDVALUE().equals(elem.mp.getEXPECTEDVALUE()))
				{
					return true;
				}
			}
			return false;
		}
	}
}
