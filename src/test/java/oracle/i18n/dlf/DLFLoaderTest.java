package oracle.i18n.dlf;

import static oracle.i18n.dlf.TestSupport.dlf;
import static oracle.i18n.dlf.TestSupport.file;
import static oracle.i18n.dlf.TestSupport.mem;
import static oracle.i18n.dlf.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs of the library, run through Loader.getLoader(). */
class DLFLoaderTest {

    static final String MSG = "create table MSG(ID varchar(20) primary key, TXT varchar(100))";

    static final String MSG_COLUMNS = "<lookup-key><column name=\"ID\"/></lookup-key>"
        + "<columns><column name=\"ID\" type=\"string\"/><column name=\"TXT\" type=\"string\"/></columns>";

    static String msgRows(String... idAndText) {
        StringBuilder sb = new StringBuilder("<dataset>");
        for (int i = 0; i < idAndText.length; i += 2) {
            sb.append("<row><col name=\"ID\">").append(idAndText[i]).append("</col><col name=\"TXT\">")
              .append(idAndText[i + 1]).append("</col></row>");
        }
        return sb.append("</dataset>").toString();
    }

    @Test
    void loadsAFileIntoATable() throws Exception {
        Connection c = mem("loadsAFile", MSG);
        String path = file("load/plain.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one", "b", "two")));
        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        assertEquals(2, loader.load(path));
        loader.close();
        assertEquals(List.of("a|one", "b|two"), rows(c, "select ID, TXT from MSG order by ID"));
    }

    @Test
    void xliffUnloadLoadsBackIntoAnEmptyTable() throws Exception {
        String shape = "create table T3(ID varchar(20) primary key, TXT varchar(100), NOTE varchar(100))";
        Connection from = mem("xliffFrom", shape, "insert into T3 values ('a', 'one', 'n1'), ('b', 'two', null)");
        DLFLoader loader = Loader.getLoader();
        loader.open(from);
        StringWriter xliff = new StringWriter();
        loader.unload("T3", xliff, true);
        loader.close();

        Connection to = mem("xliffTo", shape);
        loader = Loader.getLoader();
        loader.open(to);
        assertEquals(2, loader.load(new StringReader(xliff.toString())), xliff.toString());
        assertEquals(List.of("a|one|n1", "b|two|null"), rows(to, "select * from T3 order by ID"));
    }

    @Test
    void validateAcceptsWhatUnloadWritesAndRejectsUnknownNames() throws Exception {
        Connection c = mem("validate", MSG, "insert into MSG values ('a', 'one')");
        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        try (FileWriter w = new FileWriter("validate-good.xml")) {
            loader.unload("MSG", w);
        }
        String good = TestSupport.read("validate-good.xml");
        String element = file("validate-element.xml", good.replace("<dataset>", "<dataset>\n<extra/>"));
        String attribute = file("validate-attribute.xml", good.replace("<row>", "<row colour=\"red\">"));
        PrintStream err = System.err;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setErr(new PrintStream(e, true));
        try {
            assertTrue(loader.validate("validate-good.xml"));
            assertEquals("", e.toString());
            assertFalse(loader.validate(element));
            assertFalse(loader.validate(new File(attribute).toURI().toURL()));
        } finally {
            System.setErr(err);
        }
        assertTrue(e.toString().contains("Error: 10 line.") && e.toString().contains("'extra'"), e.toString());
        assertTrue(e.toString().contains("'colour'"), e.toString());
    }
}
