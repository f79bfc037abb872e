// Stand-in for the comfort API of the ODX library that the checker hands in (not available here): a parameter the comfort API cannot work with.
package org.openodx.odxlib201.api.comfort;

public class CoInvalidParameterException extends Exception
{
    public CoInvalidParameterException(String message)
    {
        super(message);
    }
}
