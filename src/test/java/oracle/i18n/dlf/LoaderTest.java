package oracle.i18n.dlf;

import static oracle.i18n.dlf.TestSupport.main;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
