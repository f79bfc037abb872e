// Stand-in for the checker program that loads the rules (not available here): compares the SDGs of a
// catalog with the expected structure of an sdgval configuration and reports each difference.
package com.bmw.odxchecker.checker201;

import java.util.regex.Pattern;

import odx201.cc.SD;
import odx201.cc.SDG;
import odx201.cc.SDGS;
import org.apache.xmlbeans.XmlObject;

public final class SDGValidator
{
    private SDGValidator()
    {
    }

    public static void validate(SDGS sdgs, sdgval.SDGS expected, SDGCallback cb)
    {
        compare(sdgs, sdgs.getSDGArray(), new SD[0], expected.getSDGArray(), new sdgval.SD[0], cb);
    }

    private static void compare(XmlObject parent, SDG[] sdgs, SD[] sds, sdgval.SDG[] expSdgs,
                                sdgval.SD[] expSds, SDGCallback cb)
    {
        for (SDG sdg : sdgs)
        {
            if (!sdg.isSetSDGCAPTION())
            {
                cb.report(new SDGError(0), sdg, null, null);
                continue;
            }
            String caption = sdg.getSDGCAPTION().getSHORTNAME();
            sdgval.SDG exp = findSdg(expSdgs, caption, cb);
            if (exp == null)
            {
                cb.report(new SDGError(2), sdg, null, caption);
            }
            else
            {
                compare(sdg, sdg.getSDGArray(), sdg.getSDArray(), exp.getSDGArray(), exp.getSDArray(), cb);
            }
        }
        for (sdgval.SDG exp : expSdgs)
        {
            if (active(exp, exp.getCONDITION(), cb) && !hasSdg(sdgs, exp.getCAPTION()))
            {
                cb.report(new SDGError(1), parent, exp, exp.getCAPTION());
            }
        }
        for (SD sd : sds)
        {
            sdgval.SD exp = findSd(expSds, sd.getSI(), cb);
            if (exp == null)
            {
                cb.report(new SDGError(4), sd, null, sd.getSI());
            }
            else if (!Pattern.matches(exp.getStringValue(), sd.getStringValue()))
            {
                cb.report(new SDGError(5), sd, exp, sd.getSI());
            }
        }
        for (sdgval.SD exp : expSds)
        {
            if (active(exp, exp.getCONDITION(), cb) && findSdIn(sds, exp.getSI()) == null)
            {
                cb.report(new SDGError(3), parent, exp, exp.getSI());
            }
        }
    }

    private static boolean active(XmlObject exp, String condition, SDGCallback cb)
    {
        return condition == null || cb.fulfillsCondition(exp, condition);
    }

    private static sdgval.SDG findSdg(sdgval.SDG[] expSdgs, String caption, SDGCallback cb)
    {
        for (sdgval.SDG exp : expSdgs)
        {
            if (exp.getCAPTION().equals(caption) && active(exp, exp.getCONDITION(), cb))
            {
                return exp;
            }
        }
        return null;
    }

    private static boolean hasSdg(SDG[] sdgs, String caption)
    {
        for (SDG sdg : sdgs)
        {
            if (sdg.isSetSDGCAPTION() && caption.equals(sdg.getSDGCAPTION().getSHORTNAME()))
            {
                return true;
            }
        }
        return false;
    }

    private static sdgval.SD findSd(sdgval.SD[] expSds, String si, SDGCallback cb)
    {
        for (sdgval.SD exp : expSds)
        {
            if (exp.getSI().equals(si) && active(exp, exp.getCONDITION(), cb))
            {
                return exp;
            }
        }
        return null;
    }

    private static SD findSdIn(SD[] sds, String si)
    {
        for (SD sd : sds)
        {
            if (si.equals(sd.getSI()))
            {
                return sd;
            }
        }
        return null;
    }
}
