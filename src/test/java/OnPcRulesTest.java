/*
 * Runs each ON and PC rule on the broken container and compares the ordered sub-numbers it writes,
 * using the static storage and numbers helpers of ObRulesTest instead of fields of its own. Its
 * @BeforeAll writes ObRulesTest.storage, so the container both classes check is whichever class
 * loaded last, built from the same resources either way. Tests that need another container pass it
 * to the three-argument ObRulesTest.numbers. One test hands a rule a lambda as its message queue
 * so it can look at the reported elements. The layout test also writes a configuration file under
 * rules in the working directory and removes it afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bmw.odxchecker.checker201.OdxDataStorage;
import com.bmw.odxchecker.checker201.PrintingMessageQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each BMW_ON and BMW_PC rule on the container bad.pdx of ObRulesTest: the sub-numbers it writes, in order. */
class OnPcRulesTest
{
    /**
     * Per-class temporary directory that holds this class's copy of bad.pdx.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws Exception
    {
        // Fills the field of ObRulesTest, since the numbers helpers read that one.
        ObRulesTest.storage = ObRulesTest.badContainer(dir);
    }

    /**
     * Runs in EN on ObRulesTest.storage.
     */
    static List<String> numbers(OdxRuleBmwDefaultFlash rule)
    {
        return ObRulesTest.numbers(rule);
    }
    @Test
    void on003()
    {
        assertEquals(List.of("01"), numbers(new BMW_ON_003()));
    }

    @Test
    void on004()
    {
        assertEquals(List.of("04", "05"), numbers(new BMW_ON_004()));
    }

    @Test
    void on005()
    {
        assertEquals(List.of("01", "02"), numbers(new BMW_ON_005()));
    }

    @Test
    void on021()
    {
        assertEquals(List.of("01", "02", "01", "03", "04", "03"), numbers(new BMW_ON_021()));
    }

    @Test
    void on025()
    {
        // Thirteen messages, with 07 seven times, matching the seven element names checked below.
        assertEquals(List.of("01", "07", "08", "03", "07", "05", "07", "07", "07", "03", "07", "05", "07"), numbers(new BMW_ON_025()));
        // message 07 points at the element that lacks its LONG-NAME
        List<String> at = new ArrayList<>();
        // IMessageQueue has one method, so a lambda can take the place of PrintingMessageQueue and
        // record, for each 07 message, the local name of the DOM node of the element that the
        // message points at.
        new BMW_ON_025().execute(null, ObRulesTest.storage, (rule, key, text, severity, element) -> {
            if (key.endsWith("-07"))
            {
                at.add(element.getDomNode().getLocalName());
            }
        }, "EN");
        assertEquals(List.of("SESSION", "DATABLOCK", "FLASHDATA", "SESSION", "SESSION-DESC", "DATABLOCK", "FLASHDATA"), at);
    }

    @Test
    void pc005()
    {
        assertEquals(List.of("02", "01"), numbers(new BMW_PC_005()));
    }

    @Test
    void pc009(@TempDir Path other) throws Exception
    {
        assertEquals(List.of("01"), numbers(new BMW_PC_009()));
        // a versioned file name with a tag and no '.' is kept as cut at the '-'
        assertEquals(List.of(), ObRulesTest.numbers(new BMW_PC_009(), "EN", RuleResourcesTest.pdx(other, "short.pdx", "short.xml")));
    }

    @Test
    void pc013(@TempDir Path other) throws Exception
    {
        // the pattern counts come in no fixed order
        List<String> numbers = new ArrayList<>(numbers(new BMW_PC_013()));
        Collections.sort(numbers);
        // After sorting there are eleven sub-numbers, with 06 and 09 twice each.
        assertEquals(List.of("01", "02", "03", "04", "05", "06", "06", "07", "08", "09", "09"), numbers);
        // an I-level SHORT-NAME too short for the audience character: the layout is still checked
        OdxDataStorage iLevel = RuleResourcesTest.pdx(other, "short.pdx", "short.xml");
        // Same rule on a container whose only entry is its catalog, short.xml.
        assertEquals(List.of("01", "06", "04", "04", "05", "03"), ObRulesTest.numbers(new BMW_PC_013(), "EN", iLevel));
        // a file name configured in two directories is allowed in both
        Path rules = Path.of("rules");
        // Records whether rules was missing, so the finally block removes the directory only if
        // this test made it, never a rules directory that already existed.
        boolean made = Files.notExists(rules);
        // The path is relative to the working directory; this file alone is what turns the six
        // sub-numbers above into 01 and 04 below, so the rule is expected to read it there on
        // init.
        Path config = Files.createDirectories(rules).resolve("BMW_PC_013.xml");
        Files.writeString(config, """
            <container-layout>
              <directory><dir-name>x</dir-name><file-list><file><file-name>a.txt</file-name></file></file-list></directory>
              <directory><dir-name>y</dir-name><file-list><file><file-name>a.txt</file-name></file></file-list></directory>
            </container-layout>""");
        try
        {
            assertEquals(List.of("01", "04"), ObRulesTest.numbers(new BMW_PC_013(), "EN", iLevel));
        }
        finally
        {
            // The file goes first, because Files.delete fails on a directory that is not empty.
            Files.delete(config);
            if (made)
            {
                Files.delete(rules);
            }
        }
    }

    @Test
    void pc014()
    {
        assertEquals(List.of("01", "02"), numbers(new BMW_PC_014()));
    }

    @Test
    void pc016()
    {
        assertEquals(List.of("01"), numbers(new BMW_PC_016()));
    }

    @Test
    void pc017()
    {
        assertEquals(List.of("01", "02"), numbers(new BMW_PC_017()));
    }

    @Test
    void pc019()
    {
        assertEquals(List.of("01"), numbers(new BMW_PC_019()));
    }

    @Test
    void containerWithoutAdminData(@TempDir Path other) throws Exception
    {
        OdxDataStorage bare = RuleResourcesTest.pdx(other, "bare.pdx", "bare.xml");
        PrintingMessageQueue queue = new PrintingMessageQueue();
        BMW_PC_013 layout = new BMW_PC_013();
        layout.init();
        layout.execute(null, bare, queue, "EN");
        new BMW_PC_020().execute(null, bare, queue, "EN");
        // On a container with nothing but its catalog, the first message of the layout rule is
        // expected as sub-number 10, and the first message of the other rule as 07.
        assertEquals("BMW_PC_013-10", queue.messages.get(0)[0]);
        assertEquals("BMW_PC_020-07", queue.messages.get(1)[0]);
    }
}
