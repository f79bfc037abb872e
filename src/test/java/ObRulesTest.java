/*
 * Loads the broken container once for the class and runs one rule per test on it through numbers,
 * which keeps only the last two characters of each message key, so each test compares the ordered
 * sub-numbers that a rule writes. The static fields are shared state: load fills storage before
 * any test, and each numbers call replaces queue so that a test can read the texts of the run it
 * just made. OnPcRulesTest reuses badContainer, numbers and storage itself. A test that needs a
 * different container either passes it to the three-argument numbers, or swaps storage and puts it
 * back in a finally block. The clean-container test finds the rule classes by their source file
 * names and expects no message at all.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.bmw.odxchecker.checker201.OdxDataStorage;
import com.bmw.odxchecker.checker201.PrintingMessageQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each BMW_OB rule on the container bad.pdx (catalog pdx/bad.xml, diag-bad.odx, flash-bad.odx): the
 * sub-numbers it writes, in order; and every rule on a clean container.
 */
class ObRulesTest
{
    /**
     * Static, so JUnit creates the directory once for the class, before load runs, and every test
     * sees the same bad.pdx in it.
     */
    @TempDir
    static Path dir;

    static OdxDataStorage storage;

    /**
     * The queue of the most recent numbers call, which tests read after the call to check a
     * message text.
     */
    static PrintingMessageQueue queue;

    @BeforeAll
    static void load() throws Exception
    {
        storage = badContainer(dir);
    }

    static OdxDataStorage badContainer(Path dir) throws Exception
    {
        // Each "path=file" entry gets the content of that test resource, and a bare path is an
        // empty entry. The storage loads FLASH.odx-f as ODX because its name match accepts a
        // lowercase tag after .odx, while other/x and the jar entry only show up in the ZIP entry
        // list.
        return RuleResourcesTest.pdx(dir, "bad.pdx", "bad.xml", "r/odx/DIAG.odx=diag-bad.odx", "r/odx/FLASH.odx-f=flash-bad.odx",
            "other/x", "r/javajobs/job.jar.001_300_000");
    }

    @Test
    void cleanContainerKeepsEveryRule(@TempDir Path other) throws Exception
    {
        OdxDataStorage good = RuleResourcesTest.pdx(other, "F001_EV-FLASH.001_000_000.pdx", "good.xml",
            "r/odx/DIAG.odx=diag-good.odx", "r/odx/FLASH.odx-f=flash-good.odx", "r/flash/ABCD_0123ABCD.bin.001_000_000",
            "r/javajobs/job.jar.001_000_000", "r/doc/changes.txt");
        PrintingMessageQueue clean = new PrintingMessageQueue();
        try (Stream<Path> files = Files.list(Path.of("src/main/java")))
        {
            // The method reference is cast to Iterable so that the filtered stream can feed a
            // for-each loop; the pattern keeps the source files of the OB, ON and PC rule classes,
            // so a new rule in these groups is picked up without being listed.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().matches(".*BMW_(OB|ON|PC)_.*"))::iterator)
            {
                // The file name without .java is the class name, which Class.forName resolves
                // because the rule classes are in the default package; the result of init is not
                // checked here.
                Object rule = Class.forName(f.getFileName().toString().replace(".java", "")).getDeclaredConstructor().newInstance();
                ((OdxRuleBmwDefaultFlash) rule).init();
                ((OdxRuleBmwDefaultFlash) rule).execute(null, good, clean, "EN");
            }
        }
        // List.equals compares elements, so the empty List.of() matches only when no rule wrote
        // any message to the queue.
        assertEquals(List.of(), clean.messages);
    }

    @Test
    void variantsThatTheBadContainerDoesNotReach(@TempDir Path other) throws Exception
    {
        // numbers reads the static storage, so it is swapped for the variants container here and
        // restored in finally, whatever the assertions do, for the tests that run after this one.
        OdxDataStorage bad = storage;
        storage = RuleResourcesTest.pdx(other, "variants.pdx", "bare.xml", "r/odx/DIAG.odx=diag-bad.odx",
            "r/odx/V1.odx=variants.odx", "r/odx/V2.odx=variants-2.odx");
        try
        {
            assertEquals(List.of("01"), numbers(new BMW_OB_006()));
            assertEquals(List.of("01", "03", "02"), numbers(new BMW_OB_014()));
            assertEquals(List.of("04", "05", "02", "03", "01"), numbers(new BMW_ON_004()));
        }
        finally
        {
            storage = bad;
        }
    }

    static List<String> numbers(OdxRuleBmwDefaultFlash rule)
    {
        return numbers(rule, "EN");
    }

    static List<String> numbers(OdxRuleBmwDefaultFlash rule, String lang)
    {
        return numbers(rule, lang, storage);
    }

    static List<String> numbers(OdxRuleBmwDefaultFlash rule, String lang, OdxDataStorage on)
    {
        // A fresh queue per call keeps the messages of earlier rules out of the result and leaves
        // queue holding this run's messages for the caller.
        queue = new PrintingMessageQueue();
        rule.init();
        // The ODX argument is null, as in RuleRunner.run, so the rule is handed only the storage.
        rule.execute(null, on, queue, lang);
        List<String> numbers = new ArrayList<>();
        // Keeps the last two characters of each key, so a key ending in -02 gives 02; the list
        // keeps the order in which the messages were written.
        queue.messages.forEach(m -> numbers.add(m[0].substring(m[0].length() - 2)));
        return numbers;
    }

    @Test
    void ob001(@TempDir Path other) throws Exception
    {
        assertEquals(List.of("01", "02"), numbers(new BMW_OB_001()));
        // Element 1 of a message is its text; element 0 is its key.
        assertEquals("SESSION S1 references more than one DATABLOCK.", queue.messages.get(0)[1]);
        // a session without DATABLOCK-REFs is passed over, and the next one is still checked
        Path odx = Files.writeString(other.resolve("empty.odx"), """
            <ODX MODEL-VERSION="2.0.1"><FLASH ID="FL"><SHORT-NAME>FL</SHORT-NAME><ECU-MEMS><ECU-MEM ID="EM"><SHORT-NAME>EM</SHORT-NAME>
              <MEM><SESSIONS><SESSION ID="S0"><SHORT-NAME>S0</SHORT-NAME><DATABLOCK-REFS/></SESSION>
                <SESSION ID="S1"><SHORT-NAME>S1</SHORT-NAME><DATABLOCK-REFS><DATABLOCK-REF ID-REF="D1"/><DATABLOCK-REF ID-REF="D2"/></DATABLOCK-REFS></SESSION>
              </SESSIONS></MEM></ECU-MEM></ECU-MEMS></FLASH></ODX>""");
        // A file name that does not end in .pdx is loaded as one plain ODX document, without
        // catalog or ZIP entries, so only the two DATABLOCK-REFs of S1 give a message.
        assertEquals(List.of("01"), numbers(new BMW_OB_001(), "EN", new OdxDataStorage(odx.toFile())));
    }

    @Test
    void ob002()
    {
        // 01 and 03 for the revision in each of the nine ADMIN-DATA places of diag-bad.odx, then flash-bad.odx
        List<String> expected = new ArrayList<>();
        // Eighteen entries for the diag document, then five for the flash document, 23 in all.
        for (int i = 0; i < 9; i++)
        {
            expected.addAll(List.of("01", "03"));
        }
        expected.addAll(List.of("02", "01", "04", "01", "03"));
        assertEquals(expected, numbers(new BMW_OB_002()));
    }

    @Test
    void ob005()
    {
        // Run in DE, so the texts come from the German messages; the pair 01, 02 comes twice.
        assertEquals(List.of("01", "02", "01", "02"), numbers(new BMW_OB_005(), "DE"));
        assertEquals("TEAM-MEMBER TM_MEJS hat keinen LONG-NAME.", queue.messages.get(0)[1]);
    }

    @Test
    void ob006()
    {
        assertEquals(List.of("02"), numbers(new BMW_OB_006()));
    }

    @Test
    void ob007()
    {
        assertEquals(List.of("01", "01", "01"), numbers(new BMW_OB_007()));
    }

    @Test
    void ob008()
    {
        assertEquals(List.of("02", "04"), numbers(new BMW_OB_008()));
    }

    @Test
    void ob009()
    {
        assertEquals(List.of("01", "02", "03", "09", "04", "05", "06", "07", "08"), numbers(new BMW_OB_009()));
    }

    @Test
    void ob011()
    {
        assertEquals(List.of("02", "04", "01", "05", "03"), numbers(new BMW_OB_011()));
    }

    @Test
    void ob012()
    {
        assertEquals(List.of("01", "02", "03", "04", "01"), numbers(new BMW_OB_012()));
    }

    @Test
    void ob013()
    {
        assertEquals(List.of("01", "04", "02", "03"), numbers(new BMW_OB_013()));
    }

    @Test
    void ob014()
    {
        assertEquals(List.of("01"), numbers(new BMW_OB_014()));
    }

    @Test
    void ob016()
    {
        assertEquals(List.of("01"), numbers(new BMW_OB_016()));
    }

    @Test
    void ob017()
    {
        assertEquals(List.of("02", "01"), numbers(new BMW_OB_017()));
    }

    @Test
    void ob020()
    {
        assertEquals(List.of("01", "02", "03"), numbers(new BMW_OB_020()));
    }

    @Test
    void ob046()
    {
        assertEquals(List.of("01"), numbers(new BMW_OB_046()));
    }

    @Test
    void ob049()
    {
        assertEquals(List.of("02", "01", "01"), numbers(new BMW_OB_049()));
    }

    @Test
    void ob054()
    {
        assertEquals(List.of("02", "01", "04", "05", "03"), numbers(new BMW_OB_054()));
    }

    @Test
    void ob060()
    {
        assertEquals(List.of("01"), numbers(new BMW_OB_060()));
    }

    @Test
    void ob094()
    {
        assertEquals(List.of("02", "03", "01"), numbers(new BMW_OB_094()));
    }

    @Test
    void ob095()
    {
        assertEquals(List.of("01", "02"), numbers(new BMW_OB_095()));
    }
}
