// Stand-in for the checker program that loads the rules (not available here): loads a .pdx or .odx
// file and runs every rule on it. Arguments: the file, then the language (DE or EN, EN if none).
package com.bmw.odxchecker.checker201;

import java.io.File;

import com.bmw.odxchecker.ICheckRule;
import com.bmw.odxchecker.IRuleGroupInfoProvider;

public final class RuleRunner
{
    static final String[] RULES = {
        "BMW_OB_001", "BMW_OB_002", "BMW_OB_005", "BMW_OB_006", "BMW_OB_007", "BMW_OB_008", "BMW_OB_009",
        "BMW_OB_011", "BMW_OB_012", "BMW_OB_013", "BMW_OB_014", "BMW_OB_016", "BMW_OB_017", "BMW_OB_020",
        "BMW_OB_046", "BMW_OB_049", "BMW_OB_054", "BMW_OB_060", "BMW_OB_094", "BMW_OB_095",
        "BMW_ON_003", "BMW_ON_004", "BMW_ON_005", "BMW_ON_021", "BMW_ON_025",
        "BMW_PC_005", "BMW_PC_009", "BMW_PC_013", "BMW_PC_014", "BMW_PC_016", "BMW_PC_017", "BMW_PC_019",
        "BMW_PC_020"};

    private RuleRunner()
    {
    }

    public static void main(String[] args) throws ReflectiveOperationException
    {
        if (args.length == 0)
        {
            System.err.println("usage: RuleRunner <file.pdx|file.odx> [DE|EN]");
            System.exit(2);
        }
        String lang = args.length > 1 ? args[1] : "EN";
        OdxDataStorage storage;
        try
        {
            storage = new OdxDataStorage(new File(args[0]));
        }
        catch (Exception e)
        {
            System.err.println("Cannot load " + args[0] + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        run(storage, new PrintingMessageQueue(), lang, RULES);
    }

    static void run(OdxDataStorage storage, PrintingMessageQueue queue, String lang, String... rules)
        throws ReflectiveOperationException
    {
        for (String name : rules)
        {
            Object rule = Class.forName(name).getDeclaredConstructor().newInstance();
            boolean ready = ((ICheckRule) rule).init();
            System.out.println("== " + name + " [" + ((IRuleGroupInfoProvider) rule).getRuleGroupName() + ", "
                + ((ICheckRule) rule).getLevel() + "] " + ((ICheckRule) rule).getDescription(lang));
            if (ready)
            {
                ((IRuleExecutor) rule).execute(null, storage, queue, lang);
            }
        }
    }
}
