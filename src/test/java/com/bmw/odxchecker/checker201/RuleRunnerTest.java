/*
 * Runs every rule in RuleRunner.RULES on one plain ODX file through the package-private
 * RuleRunner.run, which is why the test is in this package, and checks the first message key
 * written.
 */
package com.bmw.odxchecker.checker201;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class RuleRunnerTest
{
    @Test
    void runsEveryRuleOnAnOdxFile() throws Exception
    {
        PrintingMessageQueue queue = new PrintingMessageQueue();
        RuleRunner.run(new OdxDataStorage(new File("src/test/resources/flash.odx")), queue, "EN", RuleRunner.RULES);
        // the base variant without a VARIANTIDENTIFICATION diag comm
        assertEquals("BMW_OB_007-01", queue.messages.get(0)[0]);
    }
}
