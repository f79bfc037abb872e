// Stand-in for the checker program that loads the rules (not available here): the message queue
// that prints each message on one line and keeps it.
package com.bmw.odxchecker.checker201;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.ICheckRule;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class PrintingMessageQueue implements IMessageQueue
{
    /** Each message written, as its key and its text. */
    public final List<String[]> messages = new ArrayList<>();

    public void writeMessage(ICheckRule rule, String key, String text, EnumSeverity severity, XmlObject element)
    {
        messages.add(new String[] {key, text});
        System.out.println(severity + " " + key + ": " + text + " [at " + where(element) + "]");
    }

    private static String where(XmlObject element)
    {
        if (element == null)
        {
            return "-";
        }
        XmlCursor cur = element.newCursor();
        String where = cur.getName() == null ? "document" : cur.getName().getLocalPart();
        String id = cur.getAttributeText(new QName("ID"));
        if (cur.toChild("SHORT-NAME"))
        {
            where += " " + cur.getTextValue();
        }
        else if (id != null)
        {
            where += " " + id;
        }
        cur.dispose();
        return where;
    }
}
