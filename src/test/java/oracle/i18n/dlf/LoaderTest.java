package oracle.i18n.dlf;

import static oracle.i18n.dlf.TestSupport.child;
import static oracle.i18n.dlf.TestSupport.dlf;
import static oracle.i18n.dlf.TestSupport.file;
import static oracle.i18n.dlf.TestSupport.main;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The jobs of the command-line program, run through Loader.main. */
class LoaderTest {

    @Test
    void codePrintsTheOptionCodes() throws Exception {
        String err = main("", "code")[1];
        assertTrue(err.contains("DLFLOADER_OPTIONS CODE:"), err);
        assertTrue(err.contains("MERGE_DUPLICATES            = 0x10"), err);
        assertTrue(err.contains("LOWERCASE                   = 0x8000000"), err);
    }

    @Test
    void endsByItselfWhenThePasswordIsPipedIn() throws Exception {
        String path = file("cli/piped.xml", dlf("name=\"MSG\"", DLFLoaderTest.MSG_COLUMNS
            + DLFLoaderTest.msgRows("a", "one", "b", "two")));
        String url = "jdbc:h2:./cli/piped;INIT=drop table if exists MSG\\;" + DLFLoaderTest.MSG;
        String out = child(Map.of(), "pw\n", url, "sa", path)[0];
        assertTrue(out.contains("2 rows upload complete."), out);
    }

    @Test
    void validateOptionReportsOnlyTheBadFile() throws Exception {
        String good = file("cli/valid.xml", dlf("name=\"MSG\"", DLFLoaderTest.MSG_COLUMNS + DLFLoaderTest.msgRows("a", "one")));
        String bad = file("cli/invalid.xml", dlf("name=\"MSG\"", DLFLoaderTest.MSG_COLUMNS + "\n<rows/>"));
        String[] run = main("", "-v", good, new File(bad).toURI().toString());
        assertEquals("", run[0]);
        assertTrue(run[1].startsWith("Error: 3 line.") && run[1].contains("'rows'"), run[1]);
    }
}
