// Stand-in for the checker program that loads the rules (not available here): how SDGValidator
// asks for conditions and hands on the differences it finds.
package com.bmw.odxchecker.checker201;

import org.apache.xmlbeans.XmlObject;

public interface SDGCallback
{
    boolean fulfillsCondition(XmlObject obj, String condition);

    void report(SDGError error, XmlObject sdgSubelem, XmlObject sdgvalSubelem, String elementName);
}
