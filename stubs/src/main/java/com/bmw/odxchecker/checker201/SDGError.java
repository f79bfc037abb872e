// Stand-in for the checker program that loads the rules (not available here): one difference that
// SDGValidator finds. Codes: 0 an SDG without SDG-CAPTION, 1 an expected SDG is missing, 2 an SDG
// that is not expected, 3 an expected SD is missing, 4 an SD that is not expected, 5 an SD value
// that does not match the expected pattern.
package com.bmw.odxchecker.checker201;

public class SDGError
{
    private final int code;

    public SDGError(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
