// Stand-in for the checker program that loads the rules (not available here): where the rules write their messages.
package com.bmw.odxchecker.checker201;

import com.bmw.odxchecker.EnumSeverity;
import com.bmw.odxchecker.ICheckRule;
import org.apache.xmlbeans.XmlObject;

public interface IMessageQueue
{
    void writeMessage(ICheckRule rule, String key, String text, EnumSeverity severity, XmlObject element);
}
