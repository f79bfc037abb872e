// Stand-in for the comfort API of the ODX library that the checker hands in (not available here): a chain of parent references that loops.
package org.openodx.odxlib201.api.comfort;

public class CoReferenceCycleException extends Exception
{
    public CoReferenceCycleException(String message)
    {
        super(message);
    }
}
