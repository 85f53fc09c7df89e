/*
 * Exercises the loader API against in-memory H2 databases. It covers loading from readers,
 * streams, paths and URLs, and unloading to DLF and XLIFF. It also covers language-tag formats,
 * whitespace rules, query and SQL columns, loading modes, typed and LOB columns, duplicate
 * reports, data tracing, schema validation and the errors that abort a load. Inputs are built with
 * dlf() from table attributes plus a columns and dataset body, and msgRows supplies simple
 * datasets. load() wraps the open, load and close sequence for one connection, and results are
 * checked by reading the table back as pipe-joined rows.
 */
package oracle.i18n.dlf;

import static oracle.i18n.dlf.TestSupport.dlf;
import static oracle.i18n.dlf.TestSupport.file;
import static oracle.i18n.dlf.TestSupport.mem;
import static oracle.i18n.dlf.TestSupport.read;
import static oracle.i18n.dlf.TestSupport.rows;
import static oracle.i18n.dlf.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** What the library does, run through Loader.getLoader(), and the DLF and XLIFF files it reads. */
class DLFLoaderTest {

    static final String MSG = "create table MSG(ID varchar(20) primary key, TXT varchar(100))";

    /**
     * ID is the lookup key, so loading modes detect a file row whose ID is already stored, or
     * repeated within the file, as a duplicate.
     */
    static final String MSG_COLUMNS = "<lookup-key><column name=\"ID\"/></lookup-key>"
        + "<columns><column name=\"ID\" type=\"string\"/><column name=\"TXT\" type=\"string\"/></columns>";

    /**
     * idAndText must hold an even number of values, id then text, and the values go into the XML
     * as given. For example, ("a", "one") yields <dataset><row><col name="ID">a</col><col
     * name="TXT">one</col></row></dataset>.
     */
    static String msgRows(String... idAndText) {
        StringBuilder sb = new StringBuilder("<dataset>");
        for (int i = 0; i < idAndText.length; i += 2) {
            sb.append("<row><col name=\"ID\">").append(idAndText[i]).append("</col><col name=\"TXT\">")
              .append(idAndText[i + 1]).append("</col></row>");
        }
        return sb.append("</dataset>").toString();
    }

    /** Loads the file made of tableAttributes and body into c with a new loader in the given mode. */
    static int load(Connection c, LoadingMode mode, String tableAttributes, String body) throws Exception {
        DLFLoader loader = Loader.getLoader();
        loader.setLoadingMode(mode);
        loader.open(c);
        int count = loader.load(new StringReader(dlf(tableAttributes, body)));
        // Closing is what commits, as loadFormsOpenAndCloseCommits shows, so rows are visible to
        // other connections only after this call.
        loader.close();
        return count;
    }

    @Test
    void loadsAFileIntoATable() throws Exception {
        Connection c = mem("loadsAFile", MSG);
        String path = file("load/plain.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one", "b", "two")));
        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        // The path overload returns the number of rows written, here both rows of the file.
        assertEquals(2, loader.load(path));
        loader.close();
        assertEquals(List.of("a|one", "b|two"), rows(c, "select ID, TXT from MSG order by ID"));
    }

    @Test
    void loadFormsOpenAndCloseCommits() throws Exception {
        Connection c = mem("loadForms", MSG);
        // With auto-commit off, nothing the loader writes is visible elsewhere until it commits.
        c.setAutoCommit(false);
        DLFLoader loader = Loader.getLoader();
        // Loading before any open fails with the message CONNECTION INVALID rather than a
        // null-pointer error.
        assertEquals("CONNECTION INVALID", assertThrows(RuntimeException.class,
            () -> loader.load(new StringReader(""))).getMessage());
        loader.open(c);
        byte[] stream = dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")).getBytes(StandardCharsets.UTF_8);
        assertEquals(1, loader.load(new ByteArrayInputStream(stream)));
        String path = file("load/url.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("b", "two")));
        assertEquals(1, loader.load(new File(path).toURI().toURL()));
        // A second connection to the same named in-memory database sees no rows yet. This proves
        // that the stream and URL loads are still uncommitted before close.
        Connection other = mem("loadForms");
        assertEquals(List.of(), rows(other, "select * from MSG"));
        loader.close();
        // Close commits but leaves the caller's connection open.
        assertFalse(c.isClosed());
        assertEquals(List.of("a|one", "b|two"), rows(other, "select * from MSG order by ID"));

        // Opening by URL reaches the same named in-memory database, and its close commits row c as
        // well, giving three rows.
        loader.open("jdbc:h2:mem:loadForms", "sa", "pw");
        assertEquals(1, loader.load(new StringReader(dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("c", "three")))));
        loader.close();
        assertEquals(3, rows(other, "select * from MSG").size());
    }

    @Test
    void sixUnloadForms() throws Exception {
        Connection c = mem("unloadForms", "create table U(ID varchar(5) primary key, TXT varchar(20), N int)",
            "insert into U values ('a', 'one', 1), ('b', 'two', 2)");
        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        String[] columns = {"ID", "TXT"};
        StringWriter[] out = new StringWriter[6];
        // One writer per unload form: whole table, chosen columns, and chosen columns with a WHERE
        // text, each first as DLF and then, with the true flag, as XLIFF.
        for (int i = 0; i < 6; i++) {
            out[i] = new StringWriter();
        }
        loader.unload("U", out[0]);
        loader.unload("U", columns, out[1]);
        // The condition is plain SQL text, so "N = 2" keeps only row b.
        loader.unload("U", columns, "N = 2", out[2]);
        loader.unload("U", out[3], true);
        loader.unload("U", columns, out[4], true);
        loader.unload("U", columns, "N = 2", out[5], true);
        loader.close();
        assertTrue(out[0].toString().contains("<table name=\"U\">") && out[0].toString().contains("<col name=\"N\">2</col>"));
        assertTrue(out[1].toString().contains("<col name=\"TXT\">one</col>") && !out[1].toString().contains("\"N\""));
        assertTrue(out[2].toString().contains(">two<") && !out[2].toString().contains(">one<"));
        // Whole-table XLIFF still carries N as a col element and uses the ID value as the
        // trans-unit id.
        assertTrue(out[3].toString().contains("<trans-unit id=\"a\">") && out[3].toString().contains("<col name=\"N\">1</col>"));
        // With columns ID and TXT, the TXT value becomes the target text and N is absent.
        assertTrue(out[4].toString().contains("<target>one</target>") && !out[4].toString().contains("\"N\""));
        assertTrue(out[5].toString().contains("<target>two</target>") && !out[5].toString().contains(">one<"));
    }

    @Test
    void xliffUnloadLoadsBackIntoAnEmptyTable() throws Exception {
        String shape = "create table T3(ID varchar(20) primary key, TXT varchar(100), NOTE varchar(100))";
        Connection from = mem("xliffFrom", shape, "insert into T3 values ('a', 'one', 'n1'), ('b', 'two', null)");
        DLFLoader loader = Loader.getLoader();
        loader.open(from);
        StringWriter xliff = new StringWriter();
        // The XLIFF written here is the only input of the second database below, so it must carry
        // the table layout as well as the rows.
        loader.unload("T3", xliff, true);
        loader.close();

        Connection to = mem("xliffTo", shape);
        loader = Loader.getLoader();
        loader.open(to);
        // The XLIFF is passed as the assertion message so a failing count shows what was written.
        // Row b's null NOTE must come back as null, not as empty text.
        assertEquals(2, loader.load(new StringReader(xliff.toString())), xliff.toString());
        assertEquals(List.of("a|one|n1", "b|two|null"), rows(to, "select * from T3 order by ID"));
    }

    @Test
    void xliffLinksAndConstantLinks() throws Exception {
        Connection c = mem("xliffLinks", "create table XL(ID varchar(5), TXT varchar(20), GRP varchar(5), NOTE varchar(5), "
            + "STATE varchar(9), LANG varchar(9))");
        // link="@id" takes the trans-unit's id, target/text() its target text, note its note
        // element and target@state the target's state attribute. constant-link="group@resname"
        // takes the enclosing group's resname, shared by every unit in that group. %x fills LANG
        // from the table's xml:lang.
        String xliff = "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:dlf=\"http://www.oracle.com/i18n/dlf/1\">"
            + "<file original=\"x\" source-language=\"en\" target-language=\"fr\" datatype=\"plaintext\">"
            + "<dlf:table name=\"XL\" xml:lang=\"fr-FR\"><dlf:lookup-key/><dlf:columns>"
            + "<dlf:column name=\"ID\" type=\"string\" link=\"@id\"/>"
            + "<dlf:column name=\"TXT\" type=\"string\" link=\"target/text()\"/>"
            + "<dlf:column name=\"GRP\" type=\"string\" constant-link=\"group@resname\"/>"
            + "<dlf:column name=\"NOTE\" type=\"string\" link=\"note\"/>"
            + "<dlf:column name=\"STATE\" type=\"string\" link=\"target@state\"/>"
            + "<dlf:column name=\"LANG\" type=\"string\" language=\"%x\"/>"
            + "</dlf:columns></dlf:table><body>"
            + "<group resname=\"g1\"><trans-unit id=\"a\"><source>Hello</source><target state=\"final\">Bonjour</target><note>n1</note></trans-unit>"
            + "<trans-unit id=\"b\"><source>Bye</source><target>Au revoir</target></trans-unit></group>"
            + "<group resname=\"g2\"><trans-unit id=\"c\"><source>Yes</source><target>Oui</target></trans-unit></group>"
            + "</body></file></xliff>";
        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        assertEquals(3, loader.load(new StringReader(xliff)));
        // Three trans-units give three rows. Units b and c have no note or state, so those columns
        // are null, and c takes g2 from its own group.
        assertEquals(List.of("a|Bonjour|g1|n1|final|fr-FR", "b|Au revoir|g1|null|null|fr-FR", "c|Oui|g2|null|null|fr-FR"),
            rows(c, "select * from XL order by ID"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "zh-hant-tw; standard;  zh-Hant-TW|zh|ZH|zh|ZH|tw|TW|tw|tw|zh_TW|Hant|en-US",
        "zh_hant_TW; lowercase; zh_hant_tw|zh|ZH|zh|ZH|tw|TW|tw|tw|zh_TW|Hant|en-us",
        "EN-gb;      none;      EN-gb|en|EN|en|EN|gb|GB|gb|gb|en_GB|null|EN-us"})
    void languageFormatsAndNormalizeLangtag(String lang, String normalize, String expected) throws Exception {
        // The expected row reads format by format. %x is the whole tag and %l and %L are the
        // language in lower and upper case, as are %lj and %Lj here. %c and %C are the country in
        // lower and upper case, %cs and %ce are also the country, %j is language_COUNTRY (zh_TW,
        // en_GB) and %S is the script (Hant, or null when the tag has none).
        String[] formats = {"%x", "%l", "%L", "%lj", "%Lj", "%c", "%C", "%cs", "%ce", "%j", "%S"};
        StringBuilder create = new StringBuilder("create table L(ID int");
        StringBuilder columns = new StringBuilder("<lookup-key/><columns><column name=\"ID\" type=\"number\"/>");
        // The loop runs once more than there are formats. The extra column F11 gets the literal
        // tag EN-us, which shows normalize-langtag also rewrites literal tags: en-US for standard,
        // en-us for lowercase and EN-us unchanged for none.
        for (int i = 0; i <= formats.length; i++) {
            create.append(", F").append(i).append(" varchar(20)");
            columns.append("<column name=\"F").append(i).append("\" type=\"string\" language=\"")
                   .append(i < formats.length ? formats[i] : "EN-us").append("\"/>");
        }
        Connection c = mem("lang" + lang, create.append(")").toString());
        // The row supplies only ID, so every F column is filled from its language attribute and
        // the table's xml:lang.
        load(c, LoadingMode.SKIP_DUPLICATES, "name=\"L\" xml:lang=\"" + lang + "\" normalize-langtag=\"" + normalize + "\"",
            columns + "</columns><dataset><row><col name=\"ID\">1</col></row></dataset>");
        // F10 is wrapped in coalesce because the script is null for EN-gb, and the row must still
        // come back as one string.
        assertEquals(List.of(expected), rows(c, "select F0||'|'||F1||'|'||F2||'|'||F3||'|'||F4||'|'||F5||'|'||F6||'|'||F7||'|'"
            + "||F8||'|'||F9||'|'||coalesce(F10, 'null')||'|'||F11 from L"));
    }

    @Test
    void countryFormatsWithoutACountry() throws Exception {
        Connection c = mem("noCountry", "create table NC(ID int, CS varchar(5), CE varchar(5), C varchar(5))");
        load(c, LoadingMode.SKIP_DUPLICATES, "name=\"NC\" xml:lang=\"fr\"", "<lookup-key/><columns>"
            + "<column name=\"ID\" type=\"number\"/><column name=\"CS\" type=\"string\" language=\"%cs\"/>"
            + "<column name=\"CE\" type=\"string\" language=\"%ce\"/><column name=\"C\" type=\"string\" language=\"%C\"/>"
            + "</columns><dataset><row><col name=\"ID\">1</col></row></dataset>");
        // With xml:lang fr and no country, %cs yields a single space while %ce and %C stay null.
        assertEquals(List.of("1| |null|null"), rows(c, "select * from NC"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "'';                                   '';                   '';                 false",
        "xml:space=\"preserve\";               '';                   '';                 true",
        "xml:space=\"preserve\" space=\"default\"; '';               '';                 false",
        "space=\"preserve\";                   space=\"default\";    '';                 false",
        "'';                                   space=\"preserve\";   '';                 true",
        "'';                                   space=\"default\";    space=\"preserve\"; true",
        "space=\"preserve\";                   '';                   space=\"default\";  false"})
    void whitespaceRules(String table, String column, String col, boolean preserved) throws Exception {
        // Every case shares the database named space, so the table is created only if absent and
        // emptied before each load.
        Connection c = mem("space", "create table if not exists W(ID int, TXT varchar(20))", "delete from W");
        load(c, LoadingMode.SKIP_DUPLICATES, "name=\"W\" " + table, "<lookup-key/><columns><column name=\"ID\" type=\"number\"/>"
            + "<column name=\"TXT\" type=\"string\" " + column + "/></columns><dataset><row><col name=\"ID\">1</col>"
            + "<col name=\"TXT\" " + col + ">  a \n\t b</col></row></dataset>");
        assertEquals(List.of(preserved ? "  a \n\t b" : "a b"), rows(c, "select TXT from W"));
    }

    @Test
    void queriesSqlParametersVirtualColumnsAndConstants() throws Exception {
        Connection c = mem("query", "create table LANGS(CODE varchar(5), NAME varchar(20))",
            "insert into LANGS values ('fr', 'French'), ('de', 'German')",
            "create table Q(ID varchar(5) primary key, NAME varchar(20), OTHER varchar(20), CODE varchar(5), FIXED varchar(5), "
            + "DONE varchar(5))");
        // LC is virtual: it only feeds the NAME query's parameter and is never stored. FIXED is
        // the constant K. DONE runs commit, which returns no value, so it stays null. &lt;&gt; is
        // the XML escape for <>.
        String columns = "<lookup-key><column name=\"ID\"/></lookup-key><columns><column name=\"ID\" type=\"string\"/>"
            + "<column name=\"LC\" type=\"string\" virtual=\"yes\"/>"
            + "<column name=\"NAME\" type=\"string\"><query text=\"select NAME from LANGS where CODE = :1\">"
            + "<parameter id=\"1\" col=\"LC\"/></query></column>"
            + "<column name=\"OTHER\" type=\"string\"><sql text=\"select NAME from LANGS where CODE = :2 and NAME &lt;&gt; :1\">"
            + "<parameter id=\"1\" constant=\"de\"/><parameter id=\"2\" constant=\"French\"/></sql></column>"
            + "<column name=\"CODE\" type=\"string\"/><column name=\"FIXED\" type=\"string\" constant=\"K\"/>"
            + "<column name=\"DONE\" type=\"string\"><sql text=\"commit\"/></column></columns>";
        assertEquals(2, load(c, LoadingMode.SKIP_DUPLICATES, "name=\"Q\"", columns + "<dataset>"
            + "<row><col name=\"ID\">1</col><col name=\"LC\">fr</col><col name=\"CODE\">x</col></row>"
            + "<row><col name=\"ID\">2</col><col name=\"LC\">de</col></row></dataset>"));
        // Row 1 gets French from LC fr, and row 2 gets German from LC de. Row 2 gives no CODE, so
        // CODE is null.
        assertEquals(List.of("1|French|German|x|K|null", "2|German|German|null|K|null"), rows(c, "select * from Q order by ID"));
    }

    @Test
    void useForUpdateKeepsAColumnOutOfUpdates() throws Exception {
        Connection c = mem("useForUpdate", "create table UF(ID varchar(5) primary key, TXT varchar(9), KEEP varchar(9))",
            "insert into UF values ('a', 'old', 'first')");
        // useforupdate="no" keeps KEEP out of updates but not out of inserts.
        String columns = "<lookup-key><column name=\"ID\"/></lookup-key><columns><column name=\"ID\" type=\"string\"/>"
            + "<column name=\"TXT\" type=\"string\"/><column name=\"KEEP\" type=\"string\" useforupdate=\"no\"/></columns>";
        String data = "<dataset><row><col name=\"ID\">a</col><col name=\"TXT\">new</col><col name=\"KEEP\">second</col></row>"
            + "<row><col name=\"ID\">b</col><col name=\"TXT\">two</col><col name=\"KEEP\">kept</col></row></dataset>";
        // Row a is updated, so TXT becomes new while KEEP stays first. Row b is inserted with KEEP
        // kept, and both rows count.
        assertEquals(2, load(c, LoadingMode.UPDATE_DUPLICATES, "name=\"UF\"", columns + data));
        assertEquals(List.of("a|new|first", "b|two|kept"), rows(c, "select * from UF order by ID"));
        // Removing b makes the merge run both update a and insert b, so it also reports 2.
        sql(c, "delete from UF where ID = 'b'");
        assertEquals(2, load(c, LoadingMode.MERGE_DUPLICATES, "name=\"UF\"", columns + data.replace("new", "newer")));
        assertEquals(List.of("a|newer|first", "b|two|kept"), rows(c, "select * from UF order by ID"));
    }

    @Test
    void datesNumbersAndLobsLoadAndUnload() throws Exception {
        Connection c = mem("lobs", "create table D(ID int primary key, D date, TS timestamp, N decimal(9,2), B blob, C clob)");
        file("load/in.txt", "clob text \u00e9");
        Files.write(Path.of("load/in.bin"), new byte[] {0, 1, 2, (byte) 255});
        // A binary column takes a file path in the data, and the file's content is stored: the
        // bytes of in.bin in the BLOB, the text of in.txt in the CLOB. The 255 byte and the é
        // check that content beyond ASCII survives.
        String columns = "<lookup-key><column name=\"ID\"/></lookup-key><columns><column name=\"ID\" type=\"number\"/>"
            + "<column name=\"D\" type=\"date\"/><column name=\"TS\" type=\"dateTime\"/><column name=\"N\" type=\"number\"/>"
            + "<column name=\"B\" type=\"binary\"/><column name=\"C\" type=\"binary\"/></columns>";
        assertEquals(1, load(c, LoadingMode.SKIP_DUPLICATES, "name=\"D\"", columns + "<dataset><row><col name=\"ID\">1</col>"
            + "<col name=\"D\">2024-02-29</col><col name=\"TS\">2024-02-29T13:14:15</col><col name=\"N\">-12.5</col>"
            + "<col name=\"B\">load/in.bin</col><col name=\"C\">load/in.txt</col></row></dataset>"));
        // The decimal(9,2) column stores -12.5 as -12.50, and rawtohex shows the four stored
        // bytes.
        assertEquals(List.of("1|2024-02-29|2024-02-29 13:14:15|-12.50|000102ff|clob text \u00e9"), rows(c, "select ID, D, TS, N, rawtohex(B), C from D"));

        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        StringWriter out = new StringWriter();
        loader.unload("D", out);
        String dlf = out.toString();
        // On unload the date gains a midnight time part, and the number keeps its scale.
        assertTrue(dlf.contains("<col name=\"D\">2024-02-29T00:00:00</col>") && dlf.contains("<col name=\"N\">-12.50</col>"), dlf);
        // For LOB columns the unload writes each value to its own file and puts that file's name
        // in the col. These patterns capture the names so the contents can be compared.
        Matcher blob = Pattern.compile("<col name=\"B\">(dlfloader\\.5\\.\\d+)</col>").matcher(dlf);
        Matcher clob = Pattern.compile("<col name=\"C\">(dlfloader\\.6\\.\\d+)</col>").matcher(dlf);
        assertTrue(blob.find() && clob.find(), dlf);
        assertEquals("000102ff", java.util.HexFormat.of().formatHex(Files.readAllBytes(Path.of(blob.group(1)))));
        assertEquals("clob text \u00e9", read(clob.group(1)));
        sql(c, "delete from D");
        // Reloading the unloaded text into the emptied table restores every value, so the written
        // file names resolve back to their contents.
        assertEquals(1, loader.load(new StringReader(dlf)));
        loader.close();
        assertEquals(List.of("1|2024-02-29|2024-02-29 13:14:15|-12.50|000102ff|clob text \u00e9"), rows(c, "select ID, D, TS, N, rawtohex(B), C from D"));
    }

    @Test
    void duplicateAndLoadedDataReports() throws Exception {
        Connection c = mem("reports", MSG, "insert into MSG values ('a', 'old')");
        DLFLoader loader = Loader.getLoader();
        loader.setReportDuplicate(true);
        loader.setDuplicateFullScope(true);
        loader.setReportLookupKeys(true);
        loader.open(c);
        // Row a clashes with the stored row, and the second b repeats the first within the file.
        // Only b with two is inserted, so the count is 1.
        assertEquals(1, loader.load(new StringReader(dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "new", "b", "two", "b", "again")))));
        assertEquals(1, loader.getFileDuplicateCount());
        // The later repeat, with again, is the one reported as the file duplicate.
        assertEquals("again", loader.getFileDuplicates().get(0).getProperty("TXT"));
        assertEquals(1, loader.getDuplicateCount());
        // The duplicate map's key holds the stored row and its value the file row that clashed
        // with it.
        Properties database = loader.getDuplicates().keySet().iterator().next();
        assertEquals("old", database.getProperty("TXT"));
        assertEquals("new", loader.getDuplicates().get(database).getProperty("TXT"));
        StringWriter log = new StringWriter();
        loader.writeDuplicateLog(log);
        // The log lists file duplicates before database duplicates.
        assertTrue(log.toString().startsWith("DETECTED DLF FILE DUPLICATE 1 DATA\nDATA 1\n") && log.toString().contains(
            "DETECTED DUPLICATE 1 DATA\nDATABASE DATA 1\n-- listing properties --\n"), log.toString());
        // There are three loaded-data entries, and each holds a single property because
        // setReportLookupKeys limits them to the key, as the ID=a log line below shows.
        assertEquals(3, loader.getLoadedData().size());
        assertEquals(List.of(1), loader.getLoadedData().stream().map(Properties::size).distinct().toList());
        log = new StringWriter();
        loader.writeLoadedDataLog(log);
        assertTrue(log.toString().startsWith("LOADED DATA\nDATA 1\n-- listing properties --\nID=a\n"), log.toString());

        // After setReportFullData the entry carries TXT too. get(0) being row c shows the list
        // starts afresh with this load.
        loader.setReportFullData(true);
        loader.load(new StringReader(dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("c", "three"))));
        assertEquals("three", loader.getLoadedData().get(0).getProperty("TXT"));
        loader.close();
    }

    @Test
    void traceDataToAFileAndNationalStringColumns() throws Exception {
        String url = LoaderTest.tracedUrl("library");
        // The old trace log is deleted so the check reads only this run's output.
        Files.createDirectories(Path.of("load"));
        Files.deleteIfExists(Path.of("load/trace.log"));
        DLFLoader loader = Loader.getLoader();
        loader.setTraceData(true);
        loader.setTraceLogFile("load/trace.log");
        loader.setForceNString(new String[] {"TXT"});
        loader.open(url, "sa", "pw");
        loader.load(new StringReader(dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "visible"))));
        loader.close();
        // setTraceData puts the bound values in the trace log.
        assertTrue(read("load/trace.log").contains("visible,"));
        String jdbc = read("cli/library.trace.db");
        // H2's JDBC trace shows TXT bound with setNString, as forced, while ID keeps setString.
        assertTrue(jdbc.contains("setNString(2, \"visible\")") && jdbc.contains("setString(1, \"a\")"), jdbc);
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" maxsize=\"3\"/>; MAXSIZE EXCEEDED: Maxsize (3) given to column TXT exceeds at ( \"a\" )",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" maxsize=\"4\" size-unit=\"byte\"/>; MAXSIZE EXCEEDED: Maxsize (4byte) given to column TXT exceeds at ( \"a\" )",
        "EXCEPTION_ON_DUPLICATES; <column name=\"TXT\" type=\"string\"/>; DUPLICATED ROW: Duplicated row is detected at ( \"a\" )",
        "SKIP_DUPLICATES; <column name=\"ID\" type=\"string\" virtual=\"yes\"/>; VIRTUAL COLUMN DETECTED IN LOOKUP",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" constant=\"c\" language=\"en\"/>; CONSTANT AND LANGUAGE CO EXISTS",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" language=\"%l\"/>; REQUIRE xml:lang WITH LANGUAGE %X",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" size-unit=\"char\"/>; SIZE-UNIT SPECIFIED WITHOUT MAXSIZE",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" constant=\"c\"><query text=\"select 1\"/></column>; DETECT INCOMPATIBLE ATTRIBUTE IN QUERY/SQL",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" sequence=\"S\"><sql text=\"select 1\"/></column>; DETECT INCOMPATIBLE ATTRIBUTE IN QUERY/SQL",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\"><query text=\"select :1\"><parameter id=\"1\" col=\"ID\" constant=\"x\"/></query></column>; COL AND CONSTANT COEXIST IN PARAMETER",
        "SKIP_DUPLICATES; <column name=\"TXT\" type=\"string\" sequence=\"S\"/>; NOT SUPPORTED SEQUENCE IN THIS DATABASE"})
    void errorsThatStopALoad(LoadingMode mode, String column, String message) throws Exception {
        // All cases share the database named errors, so the table is reset to the single row a
        // with old each time.
        Connection c = mem("errors", "create table if not exists E(ID varchar(5), TXT varchar(9))", "delete from E",
            "insert into E values ('a', 'old')");
        String columns = "<lookup-key><column name=\"ID\"/></lookup-key><columns><column name=\"ID\" type=\"string\"/>"
            + column + "</columns>";
        Exception e = assertThrows(RuntimeException.class, () -> load(c, mode, "name=\"E\"", columns
            + "<dataset><row><col name=\"ID\">a</col><col name=\"TXT\">\u00e9t\u00e9s</col></row></dataset>"));
        assertEquals(message, e.getMessage());
        // Whatever the error, the table still holds only its original row.
        assertEquals(List.of("a|old"), rows(c, "select * from E"));
    }

    @Test
    void mergeRequiresALookupKey() throws Exception {
        Connection c = mem("mergeKey", MSG);
        Exception e = assertThrows(RuntimeException.class, () -> load(c, LoadingMode.MERGE_DUPLICATES, "name=\"MSG\"",
            MSG_COLUMNS.replace("<column name=\"ID\"/>", "") + msgRows("a", "one")));
        assertEquals("MERGE_DUPLICATES LOADING MODE REQUIRES LOOKUP KEY", e.getMessage());
    }

    @Test
    void validateAcceptsWhatUnloadWritesAndRejectsUnknownNames() throws Exception {
        Connection c = mem("validate", MSG, "insert into MSG values ('a', 'one')");
        DLFLoader loader = Loader.getLoader();
        loader.open(c);
        try (FileWriter w = new FileWriter("validate-good.xml")) {
            loader.unload("MSG", w);
        }
        String good = read("validate-good.xml");
        String element = file("validate-element.xml", good.replace("<dataset>", "<dataset>\n<extra/>"));
        String attribute = file("validate-attribute.xml", good.replace("<row>", "<row colour=\"red\">"));
        // validate reports to System.err, so it is captured here and restored in finally even if
        // an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setErr(new PrintStream(e, true));
        try {
            assertTrue(loader.validate("validate-good.xml"));
            // The file that unload wrote validates with no output at all.
            assertEquals("", e.toString());
            assertFalse(loader.validate(element));
            assertFalse(loader.validate(new File(attribute).toURI().toURL()));
        } finally {
            System.setErr(err);
        }
        // Each report gives a line number and quotes the unknown element or attribute name.
        assertTrue(e.toString().contains("Error: 10 line.") && e.toString().contains("'extra'"), e.toString());
        assertTrue(e.toString().contains("'colour'"), e.toString());
    }
}
