// Stand-in for the checker program that loads the rules (not available here): the loaded ODX project.
package com.bmw.odxchecker.checker201;

import odx201.DIAGLAYER;
import odx201.ODX;
import odx201.cc.CATALOG;
import org.apache.xmlbeans.XmlObject;

public interface IOdxProject
{
    ODX[] getOdx();

    CATALOG getCatalog();

    DIAGLAYER[] getDiagLayer();

    XmlObject getLinkTarget(XmlObject link);
}
