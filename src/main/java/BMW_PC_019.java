/*
 * Checks that the project's CATALOG short name equals the PDX container's file name after that
 * name is normalized. execute reads both the catalog and the PDX file from the data storage. It
 * skips the check when either is missing or the file name does not end in .pdx. Otherwise it
 * derives the expected short name and writes message 1 on the catalog when the two differ.
 * Severity, group and description come from the constants here and the helpers of
 * OdxRuleBmwDefaultFlash.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;

import java.io.File;

import odx201.ODX;
import odx201.cc.CATALOG;

/**
 * <pre>
 * <b>BMW_PC_019</b> CATALOG/@SHORTNAME stimmt nicht mit Dateinamen (PDX-File) überein: 
 * 
 * CATALOG/@SHORTNAME soll gleich sein wie der PDX-Dateiname.
 * Hat die PDX-Datei eine Dateiendung, so wird diese entfernt.
 * 
 * <b>var</b><button onclick="javaScript:document.getElementById('var019').style.display=''">Show</button>
   <div id="var019" style="display:none;"><code>
   	OK&nbsp;&nbsp;&nbsp;&nbsp;  | CATALOG/CATALOG/@SHORTNAME = BC_ABCD_E123 
								  IF PDX-File.PDX = BC_ABCD_E123 
								 
   	FEHLER | CATALOG/CATALOG/@SHORTNAME = BC_ABCD_E123 
								  IF PDX-File.PDX != BC_ABCD_E123.PDX
   </code></div>
 * <b>ges</b><button onclick="javaScript:document.getElementById('ges019').style.display=''">Show</button>
   <div id="ges019" style="display:none;"><code>alle Container</code></div>
 * <b>msg</b><button onclick="javaScript:document.getElementById('msg019').style.display=''">Show</button>
   <div id="msg019" style="display:none;"><code>
   	1) CATALOG/@SHORTNAME != Dateiname
   </code></div>
 * 
 * </pre>
 */
public final class BMW_PC_019 extends OdxRuleBmwDefaultFlash
{

    //--------------------------------------------------------------------------------------------------------------
    /**
     * holds the rule group of this rule
     */
    private static final String RULE_GROUP = BMW_FLASH;
    /**
     * Prefix of every properties key of this rule: message 1 is looked up as BMW_PC_019-01 and the
     * long description as BMW_PC_019-ld.
     */
    private static final String RULE_NUMBER = "BMW_PC_019";

    /**
     * holds the rule severity for this rule
     */
    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public boolean init()
    {
        // There is no configuration to load, so initialisation always succeeds.
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public void execute(@SuppressWarnings("unused") ODX notused,
                        IOdxDataStorage storage,
                        IMessageQueue mq,
                        String lang)
    {
        CATALOG cc = storage.getOdxProject().getCatalog();
        File pdx = storage.getPdxFile();
        // Without a PDX file there is no name to compare, so nothing is reported.
        if (pdx == null)
        {
            return;
        }
        String pdx_filename = pdx.getName();

        // The suffix test ignores case, so both name.pdx and NAME.PDX pass; the catalog is checked
        // here as well because its short name is read below.
        if (cc == null || !pdx_filename.toLowerCase().endsWith(".pdx"))
        {
            // only checked for a catalog with a .pdx file name
            return;
        }

        // Remove the .PDX from the container name for the comparison
        pdx_filename = pdx_filename.substring(0, pdx_filename.length() - 4);
        // Each hyphen becomes two underscores, then each remaining dot becomes one underscore; for
        // example BC_ABCD-E1.23.PDX is cut to BC_ABCD-E1.23, becomes BC_ABCD__E1.23 and finally
        // BC_ABCD__E1_23, the value the short name must equal.
        pdx_filename = pdx_filename.replaceAll("[\\-]", "__");
        pdx_filename = pdx_filename.replaceAll("[\\.]", "_");

        // Artefakt | CATALOG/@SHORTNAME soll gleich sein wie der Dateiname ohne Dateiendung
        //
        // Meldung: CATALOG/@SHORTNAME != Dateiname

        if (!cc.getSHORTNAME().equals(pdx_filename))
        {
            // The actual short name fills the first placeholder of message 1 and the expected name
            // derived from the file fills the second.
            writeMessage(RULE_NUMBER, 1, mq, lang, cc, cc.getSHORTNAME(), pdx_filename);
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public void execute2(@SuppressWarnings("unused") ODX odx,
                         @SuppressWarnings("unused") IOdxDataStorage storage,
                         @SuppressWarnings("unused") IMessageQueue mq,
                         @SuppressWarnings("unused") String lang)
    {
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public EnumSeverity getLevel()
    {
        // writeMessage reads this level, so every message of this rule is reported as an error.
        return RULE_SEVERITY;
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public String getRuleGroupName()
    {
        return RULE_GROUP;
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public String getDescription(String lang)
    {
        // The long description comes from the same properties file as the messages, under the key
        // BMW_PC_019-ld.
        String key = RULE_NUMBER + "-ld";
        return getRuleDescription(lang, key);
    }
}
