// Stand-in for the checker program that loads the rules (not available here): the data storage that
// it hands to the rules, loaded from a PDX container (a ZIP with an index.xml catalog and ODX files)
// or from one plain ODX file.
package com.bmw.odxchecker.checker201;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import odx201.DIAGCOMM;
import odx201.DIAGLAYER;
import odx201.DOPBASE;
import odx201.HIERARCHYELEMENT;
import odx201.ODX;
import odx201.ODXDocument;
import odx201.PARAM;
import odx201.PARENTREF;
import odx201.cc.CATALOG;
import odx201.cc.CATALOGDocument;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openodx.odxlib201.api.comfort.CoReferenceCycleException;
import org.openodx.odxlib201.api.comfort.ICoDiagLayer;

public class OdxDataStorage implements IOdxDataStorage, IOdxProject
{
    private final List<ODX> odxList = new ArrayList<>();
    private final Map<String, XmlObject> elementsById = new HashMap<>();
    private final Map<ODX, Map<String, XmlObject>> idsByOdx = new HashMap<>();
    private CATALOG catalog;
    private Set<ZipEntry> zipEntries;
    private File pdxFile;

    public OdxDataStorage(File file) throws IOException, XmlException
    {
        if (file.getName().toLowerCase().endsWith(".pdx"))
        {
            pdxFile = file;
            zipEntries = new LinkedHashSet<>();
            try (ZipFile zip = new ZipFile(file))
            {
                for (ZipEntry entry : Collections.list(zip.entries()))
                {
                    zipEntries.add(entry);
                    String name = entry.getName().toLowerCase();
                    try (InputStream in = zip.getInputStream(entry))
                    {
                        if (name.equals("index.xml"))
                        {
                            catalog = CATALOGDocument.Factory.parse(in).getCATALOG();
                        }
                        else if (!entry.isDirectory() && name.matches(".*\\.odx(-[a-z]+)?"))
                        {
                            addOdx(in);
                        }
                    }
                }
            }
        }
        else
        {
            try (InputStream in = new FileInputStream(file))
            {
                addOdx(in);
            }
        }
    }

    private void addOdx(InputStream in) throws IOException, XmlException
    {
        ODX odx = ODXDocument.Factory.parse(in).getODX();
        odxList.add(odx);
        Map<String, XmlObject> ids = new HashMap<>();
        idsByOdx.put(odx, ids);
        XmlCursor cur = odx.newCursor();
        while (cur.toNextToken() != XmlCursor.TokenType.NONE)
        {
            String id = cur.isStart() ? cur.getAttributeText(new QName("ID")) : null;
            if (id != null)
            {
                elementsById.put(id, cur.getObject());
                ids.put(id, cur.getObject());
            }
        }
        cur.dispose();
    }

    public IOdxProject getOdxProject()
    {
        return this;
    }

    public ODX[] getOdx()
    {
        return odxList.toArray(new ODX[0]);
    }

    public ODX[] getAllOdx()
    {
        return getOdx();
    }

    public CATALOG getCatalog()
    {
        return catalog;
    }

    public DIAGLAYER[] getDiagLayer()
    {
        List<DIAGLAYER> layers = new ArrayList<>();
        for (ODX odx : odxList)
        {
            Collections.addAll(layers, getDiagLayers(odx));
        }
        return layers.toArray(new DIAGLAYER[0]);
    }

    public DIAGLAYER[] getDiagLayers(ODX odx)
    {
        List<DIAGLAYER> layers = new ArrayList<>();
        for (XmlObject o : odx.selectPath("$this/DIAG-LAYER-CONTAINER/*/*"))
        {
            if (o instanceof DIAGLAYER)
            {
                layers.add((DIAGLAYER) o);
            }
        }
        return layers.toArray(new DIAGLAYER[0]);
    }

    public XmlObject getLinkTarget(XmlObject link)
    {
        return getElementByID(link);
    }

    public XmlObject getElementByID(XmlObject link)
    {
        if (link == null)
        {
            return null;
        }
        XmlCursor cur = link.newCursor();
        String idRef = cur.getAttributeText(new QName("ID-REF"));
        String docRef = cur.getAttributeText(new QName("DOCREF"));
        String docType = cur.getAttributeText(new QName("DOCTYPE"));
        cur.toStartDoc();
        cur.toFirstChild();
        XmlObject own = cur.getObject();
        cur.dispose();
        if (idRef == null)
        {
            return null;
        }
        // the link's own document, or the one its DOCREF names; else any document that holds the ID
        Map<String, XmlObject> ids = idsByOdx.get(docRef == null ? own : namedOdx(docRef, docType));
        XmlObject target = ids == null ? null : ids.get(idRef);
        return target != null ? target : elementsById.get(idRef);
    }

    /** The document whose ODX category, or for DOCTYPE LAYER whose diag layer, has the SHORT-NAME docRef. */
    private ODX namedOdx(String docRef, String docType)
    {
        for (ODX odx : odxList)
        {
            for (XmlObject o : "LAYER".equals(docType) ? getDiagLayers(odx) : odx.selectPath("$this/*"))
            {
                XmlCursor cur = o.newCursor();
                boolean named = cur.toChild("SHORT-NAME") && docRef.equals(cur.getTextValue());
                cur.dispose();
                if (named)
                {
                    return odx;
                }
            }
        }
        return null;
    }

    public Set<ZipEntry> getZipEntries()
    {
        return zipEntries;
    }

    public File getPdxFile()
    {
        return pdxFile;
    }

    public ICoDiagLayer getInheritanceResolver(final DIAGLAYER layer)
    {
        return new ICoDiagLayer()
        {
            public List<DIAGCOMM> getDiagComm()
            {
                Set<String> names = new HashSet<>();
                List<DIAGCOMM> result = new ArrayList<>();
                for (DIAGLAYER dl : layerAndParents(layer))
                {
                    if (!dl.isSetDIAGCOMMS())
                    {
                        continue;
                    }
                    List<DIAGCOMM> own = new ArrayList<>(dl.getDIAGCOMMS().getDIAGSERVICEList());
                    own.addAll(dl.getDIAGCOMMS().getSINGLEECUJOBList());
                    for (XmlObject ref : dl.getDIAGCOMMS().getDIAGCOMMREFList())
                    {
                        XmlObject target = getElementByID(ref);
                        if (target instanceof DIAGCOMM)
                        {
                            own.add((DIAGCOMM) target);
                        }
                    }
                    for (DIAGCOMM dc : own)
                    {
                        if (names.add(dc.getSHORTNAME()))
                        {
                            result.add(dc);
                        }
                    }
                }
                return result;
            }

            public DOPBASE getDopForParam(PARAM param)
            {
                XmlObject[] ref = param.selectPath("$this/DOP-REF");
                if (ref.length > 0)
                {
                    XmlObject target = getElementByID(ref[0]);
                    return target instanceof DOPBASE ? (DOPBASE) target : null;
                }
                XmlObject[] snref = param.selectPath("$this/DOP-SNREF");
                if (snref.length == 0)
                {
                    return null;
                }
                XmlCursor cur = snref[0].newCursor();
                String shortName = cur.getAttributeText(new QName("SHORT-NAME"));
                cur.dispose();
                for (DIAGLAYER dl : layerAndParents(layer))
                {
                    for (XmlObject o : dl.selectPath("$this/DIAG-DATA-DICTIONARY-SPEC/*/*"))
                    {
                        if (o instanceof DOPBASE && ((DOPBASE) o).getSHORTNAME().equals(shortName))
                        {
                            return (DOPBASE) o;
                        }
                    }
                }
                return null;
            }

            public List<XmlObject> getObjectsUsedByAsList(DIAGLAYER dl) throws CoReferenceCycleException
            {
                List<XmlObject> used = new ArrayList<>();
                collectParents(dl, new ArrayList<>(), used);
                return used;
            }
        };
    }

    /** The layer, then the layers it inherits from, each once; a loop in the parent chain ends there. */
    private List<DIAGLAYER> layerAndParents(DIAGLAYER layer)
    {
        List<XmlObject> used = new ArrayList<>();
        try
        {
            collectParents(layer, new ArrayList<>(), used);
        }
        catch (CoReferenceCycleException e)
        {
            // the layers found before the loop are still used
        }
        List<DIAGLAYER> layers = new ArrayList<>();
        layers.add(layer);
        for (XmlObject o : used)
        {
            layers.add((DIAGLAYER) o);
        }
        return layers;
    }

    private void collectParents(DIAGLAYER layer, List<DIAGLAYER> path, List<XmlObject> used)
        throws CoReferenceCycleException
    {
        if (path.contains(layer))
        {
            throw new CoReferenceCycleException("Parent references loop at " + layer.getSHORTNAME());
        }
        if (!(layer instanceof HIERARCHYELEMENT) || !((HIERARCHYELEMENT) layer).isSetPARENTREFS())
        {
            return;
        }
        path.add(layer);
        for (PARENTREF ref : ((HIERARCHYELEMENT) layer).getPARENTREFS().getPARENTREFArray())
        {
            XmlObject parent = getElementByID(ref);
            if (parent instanceof DIAGLAYER)
            {
                if (!used.contains(parent))
                {
                    used.add(parent);
                }
                collectParents((DIAGLAYER) parent, path, used);
            }
        }
        path.remove(layer);
    }
}
