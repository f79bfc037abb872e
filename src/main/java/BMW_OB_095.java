/*
 * Checks each logical link that lists gateway logical-link refs, across every loaded ODX document.
 * For each such link, execute resolves every gateway ref through the storage. It collects the
 * distinct target logical links and the physical vehicle links those targets point to. It then
 * reports at most one message per finding on the checked link: message 1 when the same target is
 * referenced twice, and message 2 when the targets sit on more than one physical link.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.util.HashSet;
import java.util.List;

import odx201.LOGICALLINK;
import odx201.ODX;
import odx201.ODXLINK;
import odx201.PHYSICALVEHICLELINK;
import odx201.VEHICLEINFORMATION;

import org.apache.xmlbeans.XmlObject;

public final class BMW_OB_095 extends OdxRuleBmwDefaultFlash {

	/**
	 * The group containing this rule.
	 */
	private static final String RULE_GROUP = "BMW-Flash";

	/**
	 * This identifies the rule in the group.
	 */
	private static final String RULE_NUMBER = "BMW_OB_095";

	/**
	 * The severity of the rule.
	 */
	private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

	public BMW_OB_095() {
		super();
	}

	public boolean init() {
		return true;
	}

	public void execute(final ODX notused2, final IOdxDataStorage storage,
			final IMessageQueue mq, final String lang) {
		// Works on every document held by the storage, not only on the ODX passed in.
		ODX[] odxArray = storage.getAllOdx();

		for (ODX odx : odxArray) {
			if (!odx.isSetVEHICLEINFOSPEC())
				continue;
			List<VEHICLEINFORMATION> viArray = odx.getVEHICLEINFOSPEC().getVEHICLEINFORMATIONS().getVEHICLEINFORMATIONList();
			for(VEHICLEINFORMATION vehicleinformation : viArray){
				if(!vehicleinformation.isSetLOGICALLINKS())
					continue;
				List<LOGICALLINK> logLinkArray = vehicleinformation.getLOGICALLINKS().getLOGICALLINKList();
				for(LOGICALLINK ll : logLinkArray){
					if(!ll.isSetGATEWAYLOGICALLINKREFS())
						continue;
					// rule checks
					HashSet<XmlObject> idSet = new HashSet<XmlObject>();
					HashSet<XmlObject> physLinkSet = new HashSet<XmlObject>();
					boolean multipleGWRefs = false;
					List<ODXLINK> gatewayRefArray = ll.getGATEWAYLOGICALLINKREFS().getGATEWAYLOGICALLINKREFList();
					for(ODXLINK odxlink : gatewayRefArray){
						XmlObject xo = storage.getElementByID(odxlink);
						if(xo instanceof LOGICALLINK){
							// collect linked LOGICAL-LINKS for additional checks
							if (!idSet.add(xo))
								multipleGWRefs = true;
							
							xo = storage.getElementByID(((LOGICALLINK)xo).getPHYSICALVEHICLELINKREF());
							if(xo instanceof PHYSICALVEHICLELINK)
								physLinkSet.add(xo);
							else
								System.out.println("Invalid PHYSICALVEHICLELINKREF");
						}
						else
							System.out.println("Invalid GATEWAYLOGICALLINKREF");
					}
					if(multipleGWRefs)
						writeMessage(RULE_NUMBER, 1, mq, lang, ll,vehicleinformation.getSHORTNAME(), ll.getSHORTNAME());
					// Example: targets LL_A on P1 and LL_B on P2 give two distinct physical links
					// and message 2; LL_A referenced twice gives one physical link and only
					// message 1.
					if(physLinkSet.size() > 1)
						writeMessage(RULE_NUMBER, 2, mq, lang, ll,vehicleinformation.getSHORTNAME(), ll.getSHORTNAME());
				}
			}
		}
	}

	@Override
	public EnumSeverity getLevel() {
		return RULE_SEVERITY;
	}

	public String getRuleGroupName() {
		return RULE_GROUP;
	}

	public String getDescription(final String lang) {
		String key = RULE_NUMBER + "-ld";
		return getRuleDescription(lang, key);
	}
}
