// Stand-in for the checker program that loads the rules (not available here): the data the rules read.
package com.bmw.odxchecker.checker201;

import java.io.File;
import java.util.Set;
import java.util.zip.ZipEntry;

import odx201.DIAGLAYER;
import odx201.ODX;
import org.apache.xmlbeans.XmlObject;
import org.openodx.odxlib201.api.comfort.ICoDiagLayer;

public interface IOdxDataStorage
{
    IOdxProject getOdxProject();

    ODX[] getAllOdx();

    DIAGLAYER[] getDiagLayers(ODX odx);

    XmlObject getElementByID(XmlObject link);

    ICoDiagLayer getInheritanceResolver(DIAGLAYER layer);

    Set<ZipEntry> getZipEntries();

    File getPdxFile();
}
