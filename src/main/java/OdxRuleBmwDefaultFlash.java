/*
 * Base class of the flash rules, supplying group names and the group description, a fixed priority
 * and the message output the rules use. writeMessage builds the properties key from rule number
 * and sub-number, fetches the text through getRuleDescription, fills it with up to ten parameters
 * and queues it with the subclass's level. getRuleDescription loads the language's properties file
 * on every call, from the rules folder or else the class path. It then turns the file's {n}
 * placeholders into positional String.format specifiers numbered from 1.
 */
import com.bmw.odxchecker.ICheckRule;
import com.bmw.odxchecker.IRuleGroupInfoProvider;
import com.bmw.odxchecker.checker201.IMessageQueue;
import com.bmw.odxchecker.checker201.IRuleExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.xmlbeans.XmlObject;

/**
 * default implementation providing some convenience functions
 * 
 */
public abstract class OdxRuleBmwDefaultFlash implements ICheckRule, IRuleGroupInfoProvider, IRuleExecutor
{
    // rule group names
    static final String BMW_FLASH = "BMW-Flash";
    static final String BMW_DIAGNOSE = "BMW-Diagnose";
    static final String BMW_COMMON = "BMW-Allgemein";

    /**
     * {@inheritDoc}
     */
    public String getRuleGroupDescription(String lang)
    {
        // Only exactly DE selects German; de, null or any other value gives English.
        if ("DE".equals(lang))
        {
            return "Dieser Regelsatz enthält die BMW spezifischen Prüfregeln.";
        }
        return "The set of check rules contains the BMW specific check rules).";
    }

    /**
     * Returns the rule's priority, always 0.
     */

    public int getPrio()
    {
        return 0;
    }

    /**
     * Writes the message text of a rule, read from the properties file, into the message queue.
     * 
     * @param ruleNum
     *            - "BMW_DL_004"
     * @param ruleSubNum
     *            - 1
     * @param mq
     *            - call-in parameter of CheckRule executor loop
     * @param lang
     *            - call-in parameter of CheckRule executor loop
     * @param xo
     *            - call-in parameter of CheckRule executor loop
     * @param params
     *            - parameters passed to writeMessage and replaced at the placeholders specified in rulelog
     */
    public void writeMessage(String ruleNum, int ruleSubNum, IMessageQueue mq, String lang, XmlObject xo, Object... params)
    {
        // longer array to avoid ArrayOutOfBounds when rulelog has other wrong placeholders, e.g. for {2} when only {0},{1} are given by the PC
        Object[] paddedParams = new Object[10];
        for (int i = 0; i < paddedParams.length; i++)
        {
            if (i < params.length)
            {
                paddedParams[i] = params[i];
            }
            else
            {
                // avoid null pointer in format method
                paddedParams[i] = "???";
            }
        }
        // changing the text in the properties file, will keep the key: "pc_xy_nn"
        String key = String.format(ruleNum + "-%02d", ruleSubNum);

        // the message is addressed with the key
        String description = getRuleDescription(lang, key);
        // The converted text uses specifiers %1$s upward, each picking the matching array slot;
        // with ten slots any specifier up to %10$s resolves, and String.format ignores slots that
        // are not referenced.
        mq.writeMessage(this, key, String.format(description, paddedParams), getLevel(), xo);
    }

    /**
     * Unified helper method to get the rule description from the properties file as defined by the rule's ruleNum and ruleSubnum
     * 
     * @param lang
     *            language used by user, e.g. DE, EN
     * @param key
     *            the key which addressed the entry in the .properties file, e.g. BMW_PC_004-03
     * @return the corresponding rule_description
     */
    public String getRuleDescription(String lang, String key)
    {
        // --- get text from properties file -------------------------------------------------------------------------------------------------
        // ATTENTION: If you replace {0} by {1} you have to replace {1} by {2} first, because thos would be a duplicate string otherwise
        // We handle up to 10 placeholders, thus the for loop runs from replacing {8} by {9} down to replacing {0} by {1}

        String propFile;

        // Unlike the group description, the match ignores case here, so de also selects German;
        // null or anything else selects English.
        if ("DE".equalsIgnoreCase(lang))
        {
            propFile = "BMW_messages_flash_de.properties";
        }
        else
        {
            propFile = "BMW_messages_flash_en.properties";
        }

        Properties properties = new Properties();
        try
        {
            {
                // A missing file here throws IOException and leads to the copy on the class path.
                FileInputStream in = new FileInputStream(new File("./rules", propFile));
                properties.load(in);
                in.close();
            }
        }
        catch (IOException e)
        {
            // fall back to the properties file bundled as resource
            InputStream in = this.getClass().getResourceAsStream(propFile);
            if (in == null)
            {
                // This note becomes the message text, so a missing file shows up in the output
                // instead of stopping the check.
                return propFile + " not found!";
            }
            try
            {
                properties.load(in);
                in.close();
            }
            catch (IOException e1)
            {
                return propFile + " not found!";
            }
        }

        String description = properties.getProperty(key);
        if (description == null)
        {
            // Returned in place of the text, so writeMessage queues this note and its format call
            // finds no specifiers to fill.
            return key + " not found in " + propFile;
        }

        // --- replace {n} by {n+1} ----------------------------------------------------------------------------------------------------------
        // change from 0-based to 1-based placeholder numbering

        if (description.contains("{0}"))
        {
            // For example, {0} differs from {1} becomes {1} differs from {2}; a text whose
            // placeholders already start at {1} skips this shift.
            for (int i = 8; i >= 0; i--)
            {
                int j = i + 1;
                description = description.replace("{" + i + "}", "{" + j + "}");
            }
        }

        // --- re-enumerate placeholders -----------------------------------------------------------------------------------------------------
        // The possibly multiple placeholders in the description change to {1} ... {n}

        int j = 1;
        // Placeholders are renumbered in ascending order and gaps are closed, so {2} of {5}
        // becomes {1} of {2} and the first placeholder takes params[0], the second params[1].
        for (int i = 1; i < 10; i++)
        {
            if (description.contains("{" + i + "}"))
            {
                description = description.replace("{" + i + "}", "{" + j + "}");
                j++;
            }
        }

        // --- change syntax to Java-suitable one --------------------------------------------------------------------------------------------

        description = description.replace("{", "%");
        // Together with the previous step, {1} turns into %1$s, an explicit argument index; {1}
        // differs from {2} ends as %1$s differs from %2$s.
        description = description.replace("}", "$s");

        return description;
    }
}
