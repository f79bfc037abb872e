/*
 * Holds the pdx helper that the rule tests use to build PDX containers from test resources, and
 * tests that span all rules. One test scans the rule sources for message numbers and requires the
 * German and English property files to hold exactly those keys. The others check that both
 * container-configuration rules initialise, and that one of them writes sub-numbers 02 to 05 on
 * the catalog of the broken container.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.bmw.odxchecker.checker201.OdxDataStorage;
import com.bmw.odxchecker.checker201.PrintingMessageQueue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleResourcesTest
{
    /**
     * Builds the PDX dir/name: its index.xml is src/test/resources/pdx/catalog, and each entry is
     * "path" (empty) or "path=file", with the content of src/test/resources/file.
     */
    static OdxDataStorage pdx(Path dir, String name, String catalog, String... entries) throws Exception
    {
        Path file = dir.resolve(name);
        // The try closes the ZIP, which writes its central directory, before OdxDataStorage opens
        // the file; each putNextEntry closes the entry before it.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file)))
        {
            // The catalog is always the first entry, under the name index.xml that the storage
            // looks for.
            zip.putNextEntry(new ZipEntry("index.xml"));
            zip.write(Files.readAllBytes(Path.of("src/test/resources/pdx", catalog)));
            for (String entry : entries)
            {
                // Without "=", split gives one part and the entry stays empty.
                String[] parts = entry.split("=");
                zip.putNextEntry(new ZipEntry(parts[0]));
                if (parts.length > 1)
                {
                    zip.write(Files.readAllBytes(Path.of("src/test/resources", parts[1])));
                }
            }
        }
        return new OdxDataStorage(file.toFile());
    }

    @Test
    void everyKeyTheRulesWriteIsInBothLanguages() throws Exception
    {
        Set<String> used = new TreeSet<>();
        // Only calls whose second argument is a literal number are matched.
        Pattern call = Pattern.compile("writeMessage\\(RULE_NUMBER,\\s*(\\d+)");
        try (Stream<Path> files = Files.list(Path.of("src/main/java")))
        {
            for (Path f : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith("BMW_")
                && !p.getFileName().toString().startsWith("BMW_Shared"))::iterator)
            {
                String rule = f.getFileName().toString().replace(".java", "");
                // Every rule source also needs an -ld key, whether or not it writes messages.
                used.add(rule + "-ld");
                Matcher m = call.matcher(Files.readString(f));
                while (m.find())
                {
                    // %02d pads the parsed number, so writeMessage(RULE_NUMBER, 7 in a rule X
                    // gives X-07; repeated calls collapse in the TreeSet.
                    used.add(String.format("%s-%02d", rule, Integer.parseInt(m.group(1))));
                }
            }
        }
        // There are 139 distinct keys over all rule sources, so adding or removing a message
        // changes this count.
        assertEquals(139, used.size());
        for (String lang : new String[] {"de", "en"})
        {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream("src/main/resources/BMW_messages_flash_" + lang + ".properties"))
            {
                p.load(in);
            }
            // Set equality fails on a key missing from the file and on a key the sources never
            // write; lang names the failing file.
            assertEquals(used, new TreeSet<>(p.stringPropertyNames()), lang);
        }
    }

    @Test
    void containerConfigurationsLoad()
    {
        // Both rules must report a successful init.
        assertTrue(new BMW_PC_013().init());
        assertTrue(new BMW_PC_020().init());
    }

    @Test
    void sdgsThatBreakTheConfigurationAreReported(@TempDir Path dir) throws Exception
    {
        PrintingMessageQueue queue = new PrintingMessageQueue();
        BMW_PC_020 rule = new BMW_PC_020();
        rule.init();
        rule.execute(null, pdx(dir, "bad.pdx", "bad.xml"), queue, "EN");
        Set<String> keys = new TreeSet<>();
        queue.messages.forEach(m -> keys.add(m[0]));
        // Compared as a set, so the order and repeats of the keys do not matter, unlike in the
        // numbers lists elsewhere.
        assertEquals(Set.of("BMW_PC_020-02", "BMW_PC_020-03", "BMW_PC_020-04", "BMW_PC_020-05"), keys);
        assertEquals("The SDG OTHER is not allowed here.", queue.messages.get(0)[1]);
    }
}
