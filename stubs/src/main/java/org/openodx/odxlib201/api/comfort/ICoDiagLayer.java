// Stand-in for the comfort API of the ODX library that the checker hands in (not available here): a diag layer with what it inherits.
package org.openodx.odxlib201.api.comfort;

import java.util.List;

import odx201.DIAGCOMM;
import odx201.DIAGLAYER;
import odx201.DOPBASE;
import odx201.PARAM;
import org.apache.xmlbeans.XmlObject;

public interface ICoDiagLayer
{
    List<DIAGCOMM> getDiagComm();

    DOPBASE getDopForParam(PARAM param);

    List<XmlObject> getObjectsUsedByAsList(DIAGLAYER layer) throws CoReferenceCycleException, CoInvalidParameterException;
}
