/*
 * Validates the special data groups of the catalog's first company document info against a rule
 * set held in an XML configuration. init parses that configuration into the vsdgs field, which
 * execute later hands to SDGValidator, so init must have succeeded before execute runs. execute
 * walks from the catalog through its admin data and company document infos down to the SDGS. When
 * a level is missing, it reports message 7 on the deepest element that is present. During
 * validation an anonymous callback decides conditions by comparing them with the container type
 * and turns each reported error code into a message of this rule.
 */
import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IOdxDataStorage;
import com.bmw.odxchecker.checker201.SDGCallback;
import com.bmw.odxchecker.checker201.SDGError;
import com.bmw.odxchecker.checker201.SDGValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import odx201.ODX;
import odx201.cc.ADMINDATA;
import odx201.cc.CATALOG;
import odx201.cc.COMPANYDOCINFO;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

import sdgval.SDGS;
import sdgval.SDGSDocument;

/**
 * <pre>
 * <b>BMW_PC_020</b> BMW-Special-SDG-Checks für COMPANYDOC: 
 * 
 * Die SDGS der ersten COMPANY-DOC-INFO im CATALOG werden gegen die Vorgaben aus BMW_PC_020.xml geprüft.
 * </pre>
 */
public final class BMW_PC_020 extends OdxRuleBmwDefaultFlash
{

    //--------------------------------------------------------------------------------------------------------------
    /**
     * holds the rule group of this rule
     */
    private static final String RULE_GROUP = BMW_FLASH;
    /**
     * Keys of this rule run from BMW_PC_020-01 to BMW_PC_020-07 for messages, plus BMW_PC_020-ld
     * for the description.
     */
    private static final String RULE_NUMBER = "BMW_PC_020";

    /**
     * holds the rule severity for this rule
     */
    private static final EnumSeverity RULE_SEVERITY = EnumSeverity.ERROR;

    //--------------------------------------------------------------------------------------------------------------

    private SDGS vsdgs = null;

    /**
     * {@inheritDoc}
     */
    public boolean init()
    {
        // Initialize the xmlbeans
        try
        {
            try (FileInputStream in = new FileInputStream(new File("./rules", "BMW_PC_020.xml")))
            {
                // A copy in the rules folder below the working directory takes precedence over the
                // one bundled with the class.
                SDGSDocument config = SDGSDocument.Factory.parse(in);
                // vsdgs is the only state kept between init and execute; it holds the expected SDG
                // structure.
                vsdgs = config.getSDGS();
            }
        }
        catch (IOException e)
        {
            // fall back to the configuration bundled as resource
            try (InputStream in = this.getClass().getResourceAsStream(RULE_NUMBER + ".xml"))
            {
                SDGSDocument config = SDGSDocument.Factory.parse(in);
                assert in != null;
                vsdgs = config.getSDGS();
            }
            catch (IOException e1)
            {
                System.out.println("Error during initialization in " + RULE_NUMBER);
                return false;
            }
            catch (XmlException e2)
            {
                // A configuration that cannot be parsed, from either source, aborts with an
                // unchecked exception instead of returning false.
                throw new RuntimeException(e2);
            }
        }
        catch (XmlException e)
        {
            throw new RuntimeException(e);
        }
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    public void execute(@SuppressWarnings("unused") ODX notused,
                        IOdxDataStorage storage,
                        final IMessageQueue mq,
                        final String lang)
    {
        CATALOG cc = storage.getOdxProject().getCatalog();

        // Without a catalog there is nothing to validate and no element to attach a message to.
        if (cc == null)
        {
            return;
        }

        if (!cc.isSetADMINDATA())
        {
            // Message 7 is used for every missing level; the element passed is the last one that
            // exists, so the report points at where the SDGS were expected.
            writeMessage(RULE_NUMBER, 7, mq, lang, cc);
            return;
        }

        ADMINDATA adminData = cc.getADMINDATA();
        if (!adminData.isSetCOMPANYDOCINFOS())
        {
            writeMessage(RULE_NUMBER, 7, mq, lang, adminData);
            return;
        }

        // Has implicitly only 1 element
        List<COMPANYDOCINFO> companyDocInfos = adminData.getCOMPANYDOCINFOS().getCOMPANYDOCINFOList();
        // Only the first company document info is validated; any further entries are not examined.
        COMPANYDOCINFO companyDocInfo = companyDocInfos.get(0);
        if (!companyDocInfo.isSetSDGS())
        {
            writeMessage(RULE_NUMBER, 7, mq, lang, companyDocInfo);
            return;
        }
        odx201.cc.SDGS sdgs = companyDocInfo.getSDGS();
        // A condition string in the configuration matches only when it equals this container type
        // exactly, case included.
        final String container_type = BMW_SharedMethodsFlash.getPDXType(cc);
        SDGValidator.validate(sdgs, vsdgs, new SDGCallback()
        {

            public boolean fulfillsCondition(@SuppressWarnings("unused") XmlObject obj, String condition)
            {
                return condition.equals(container_type);
            }

            public void report(SDGError error, XmlObject sdgSubelem, XmlObject sdgvalSubelem, String elementName)
            {
                // maps the validator's error code to the message sub-number of this rule
                switch (error.getCode())
                {
                // Validator codes map to sub-numbers as 0 to 2, 1 to 1, 2 to 5, 3 to 6, 4 to 4 and
                // 5 to 3; for example code 2 writes key BMW_PC_020-05 with the element name as
                // parameter, and any other code writes nothing.
                case 0:
                    // No parameter is given, so writeMessage fills every placeholder of message 2
                    // with ???.
                    writeMessage(RULE_NUMBER, 2, mq, lang, sdgSubelem);
                    break;
                case 1:
                    writeMessage(RULE_NUMBER, 1, mq, lang, sdgSubelem, elementName);
                    break;
                case 2:
                    writeMessage(RULE_NUMBER, 5, mq, lang, sdgSubelem, elementName);
                    break;
                case 3:
                    writeMessage(RULE_NUMBER, 6, mq, lang, sdgSubelem, elementName);
                    break;
                case 4:
                    writeMessage(RULE_NUMBER, 4, mq, lang, sdgSubelem, elementName);
                    break;
                case 5:
                    // Code 5 reports the text of the matching configuration element rather than an
                    // element name, so message 3 can show the expected content.
                    writeMessage(RULE_NUMBER, 3, mq, lang, sdgSubelem, getContentOfXmlObject(sdgvalSubelem));
                    break;
                default:
                    break;
                }
            }
        });
    }

    private String getContentOfXmlObject(XmlObject obj)
    {
        // getTextValue returns all text inside the element, nested text included, without markup;
        // dispose then releases the cursor.
        XmlCursor cur = obj.newCursor();
        String ret = cur.getTextValue();
        cur.dispose();
        return ret;
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public EnumSeverity getLevel()
    {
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
        String key = RULE_NUMBER + "-ld";
        return getRuleDescription(lang, key);
    }
}
