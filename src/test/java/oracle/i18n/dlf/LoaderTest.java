/*
 * Drives the command-line entry point through TestSupport.main and child, which return standard
 * output at index 0 and standard error at index 1. The password is fed on standard input. Each
 * test checks the printed text and the rows left in H2 databases. It covers the usage and code
 * listings, validation, loading several sources, loading-mode, report, trace, whitespace,
 * language-tag, quoting, simulate and national-string flags, environment variables, and DLF and
 * XLIFF unloads that are loaded back.
 */
package oracle.i18n.dlf;

import static oracle.i18n.dlf.DLFLoaderTest.MSG;
import static oracle.i18n.dlf.DLFLoaderTest.MSG_COLUMNS;
import static oracle.i18n.dlf.DLFLoaderTest.msgRows;
import static oracle.i18n.dlf.TestSupport.child;
import static oracle.i18n.dlf.TestSupport.dlf;
import static oracle.i18n.dlf.TestSupport.file;
import static oracle.i18n.dlf.TestSupport.main;
import static oracle.i18n.dlf.TestSupport.mem;
import static oracle.i18n.dlf.TestSupport.read;
import static oracle.i18n.dlf.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** What the command-line program does, run through Loader.main. */
class LoaderTest {

    static String url(String name) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so rows loaded by the program are still there when the test reads them.
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    /** A file H2 database under target/cli, new for each call, that traces JDBC calls to NAME.trace.db. */
    static String tracedUrl(String name) throws Exception {
        // Deletes the database and trace files first so each call starts with an empty database
        // and an empty trace.
        for (String suffix : new String[] {".mv.db", ".trace.db"}) {
            Files.deleteIfExists(Path.of("cli", name + suffix));
        }
        // TRACE_LEVEL_FILE=3 makes H2 write the JDBC calls to the trace file, and INIT creates MSG
        // on connect. Any semicolon is escaped because H2 would otherwise read it as the start of
        // another URL setting.
        return "jdbc:h2:./cli/" + name + ";TRACE_LEVEL_FILE=3;INIT=" + MSG.replace(";", "\\;");
    }

    @Test
    void codePrintsTheOptionCodes() throws Exception {
        // The code listing goes to standard error, with each option's value in hexadecimal.
        String err = main("", "code")[1];
        assertTrue(err.contains("DLFLOADER_OPTIONS CODE:"), err);
        assertTrue(err.contains("MERGE_DUPLICATES            = 0x10"), err);
        assertTrue(err.contains("LOWERCASE                   = 0x8000000"), err);
    }

    @Test
    void tooFewArgumentsPrintTheUsage() throws Exception {
        // Each argument set is one short for its form: a single argument, -x without table, -s
        // without file and table, and a load without any file.
        for (String[] args : new String[][] {{"only-one"}, {"-x", "url", "user"}, {"-s", "url", "user", "file"}, {"url", "user"}}) {
            String[] run = child(Map.of(), "", args);
            assertTrue(run[1].startsWith("Usage:") && run[1].contains("java oracle.i18n.dlf.Loader code"), run[1]);
            // The usage is printed before any password prompt.
            assertFalse(run[0].contains("Password:"), run[0]);
        }
    }

    @Test
    void validateOptionReportsOnlyTheBadFile() throws Exception {
        String good = file("cli/valid.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")));
        String bad = file("cli/invalid.xml", dlf("name=\"MSG\"", MSG_COLUMNS + "\n<rows/>"));
        // -v takes a path as well as a file URL. It writes nothing to standard output and reports
        // only the invalid file, naming its unknown element.
        String[] run = main("", "-v", good, new File(bad).toURI().toString());
        assertEquals("", run[0]);
        assertTrue(run[1].startsWith("Error: 3 line.") && run[1].contains("'rows'"), run[1]);
    }

    @Test
    void loadsEachSourceInOrder() throws Exception {
        Connection c = mem("cliLoad", MSG);
        String first = file("cli/first.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one", "b", "two")));
        String second = file("cli/second.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("b", "again", "c", "three")));
        // The trailing \r\n must not become part of the password. The files hold four rows, and
        // the second b duplicates the first, so three rows are written and b keeps two from the
        // first file.
        String[] run = main("pw\r\n", url("cliLoad"), "sa", first, new File(second).toURI().toString());
        assertTrue(run[0].startsWith("Password: ") && run[0].endsWith("3 rows upload complete.\n"), run[0] + run[1]);
        assertEquals(List.of("a|one", "b|two", "c|three"), rows(c, "select * from MSG order by ID"));
    }

    @Test
    void aWrongPasswordEndsInTheDatabaseError() throws Exception {
        mem("cliPassword", MSG);
        String path = file("cli/password.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")));
        String[] run = main("wrong\n", url("cliPassword"), "sa", path);
        // The database's own error text reaches standard error, and no completion line is printed.
        assertTrue(run[1].contains("Wrong user name or password"), run[1]);
        assertFalse(run[0].contains("upload complete"), run[0]);
    }

    @Test
    void endsByItselfWhenThePasswordIsPipedIn() throws Exception {
        String path = file("cli/piped.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one", "b", "two")));
        // A file database is reused across runs, so INIT drops and recreates MSG on each connect.
        // The escaped \; separates the two INIT statements.
        String url = "jdbc:h2:./cli/piped;INIT=drop table if exists MSG\\;" + MSG;
        String out = child(Map.of(), "pw\n", url, "sa", path)[0];
        assertTrue(out.contains("2 rows upload complete."), out);
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "-r;    a|old b|two; 1 rows upload complete.; DETECTED DUPLICATE 1 DATA",
        "-r -u; a|new b|two; 2 rows upload complete.; DETECTED DUPLICATE 1 DATA",
        "-r -e; a|old;       DUPLICATED ROW: Duplicated row is detected at ( \"a\" ); DuplicateException",
        "-r -d; a|new b|two; 2 rows upload complete.; DETECTED DUPLICATE 2 DATA",
        "-r -m; a|new b|two; 2 rows upload complete.; 2 rows upload complete."})
    void loadingModesOnATableThatHoldsARow(String flags, String expectedRows, String expected, String log) throws Exception {
        // Dashes and spaces are stripped from the flags so each case gets its own database name.
        String name = "mode" + flags.replaceAll("[- ]", "");
        Connection c = mem(name, MSG, "insert into MSG values ('a', 'old')");
        String path = file("cli/" + name + ".xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "new", "b", "two")));
        List<String> args = new java.util.ArrayList<>(Arrays.asList(flags.split(" ")));
        args.addAll(List.of(url(name), "sa", path));
        String[] run = main("pw\n", args.toArray(new String[0]));
        String all = run[0] + run[1];
        assertTrue(all.contains(expected) && all.contains(log), all);
        // The file-row listing with TXT=new appears only with -r alone and with -r -u.
        assertEquals(flags.equals("-r") || flags.equals("-r -u"), all.contains("DLF FILE DATA 1\n-- listing properties --\nTXT=new"), all);
        // Skipping keeps a as old and loads only b. -u and -d both leave a as new with b added. -e
        // stops before b is written. -m updates a and inserts b.
        assertEquals(List.of(expectedRows.split(" ")), rows(c, "select * from MSG order by ID"));
    }

    @Test
    void reportsFileDuplicatesAndLookupKeys() throws Exception {
        Connection c = mem("cliReports", MSG);
        String path = file("cli/reports.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("c", "first", "c", "second", "d", "dd")));
        String out = main("pw\n", "-f", "-r", "-k", url("cliReports"), "sa", path)[0];
        assertTrue(out.contains("DETECTED DLF FILE DUPLICATE 1 DATA\nDATA 1\n-- listing properties --\n"), out);
        // The repeated c is reported with TXT=second, while c with first is the row that is
        // loaded.
        assertTrue(out.contains("TXT=second") && !out.contains("TXT=first"), out);
        // The loaded-data listing shows only the key of each row.
        assertTrue(out.contains("LOADED DATA\nDATA 1\n-- listing properties --\nID=c\n\nDATA 2"), out);
        assertTrue(out.endsWith("2 rows upload complete.\n"), out);
        assertEquals(List.of("c|first", "d|dd"), rows(c, "select * from MSG order by ID"));

        out = main("pw\n", "-a", url("cliReports"), "sa", file("cli/all.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("e", "ee"))))[0];
        // With -a the loaded-data listing includes TXT.
        assertTrue(out.contains("LOADED DATA\nDATA 1\n-- listing properties --\n") && out.contains("TXT=ee"), out);
    }

    @Test
    void traceOptionWritesTheStatementsWithoutTheData() throws Exception {
        mem("cliTrace", MSG);
        String path = file("cli/trace.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "secret")));
        String out = main("pw\n", "-t", url("cliTrace"), "sa", path)[0];
        // -t prints each statement and a completion line with the row count, but never the bound
        // values.
        assertTrue(out.contains("ADDBATCH,\"insert into MSG(ID,TXT) values (?,?)\",,"), out);
        assertTrue(out.contains("COMPLETE,") && out.contains(",Number of Load Data,1,"), out);
        assertFalse(out.contains("secret"), out);
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', ignoreLeadingAndTrailingWhitespace = false, value = {
        ";a b |eN-uS",
        "-w;'  a \\n\\t b |eN-uS'",
        "-ls;a b |en-US",
        "-lu;a b |EN-US",
        "-ll;a b |en-us"})
    void whitespaceAndLanguageTagOptions(String flag, String expected) throws Exception {
        // The empty first CSV value arrives as null, meaning no flag.
        String name = "data" + (flag == null ? "" : flag.replace("-", ""));
        Connection c = mem(name, "create table LT(ID varchar(5), TXT varchar(20), LANG varchar(10))");
        String path = file("cli/" + name + ".xml", dlf("name=\"LT\" xml:lang=\"eN-uS\"", "<lookup-key/><columns>"
            + "<column name=\"ID\" type=\"string\"/><column name=\"TXT\" type=\"string\"/>"
            + "<column name=\"LANG\" type=\"string\" language=\"%x\"/></columns>"
            + "<dataset><row><col name=\"ID\">1</col><col name=\"TXT\">  a \n\t b </col></row></dataset>"));
        String[] args = flag == null ? new String[] {url(name), "sa", path} : new String[] {flag, url(name), "sa", path};
        main("pw\n", args);
        // The CSV holds \n and \t as text, so they are turned into real characters before
        // comparing.
        assertEquals(List.of(expected.replace("\\n", "\n").replace("\\t", "\t")),
            rows(c, "select TXT || '|' || LANG from LT"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "-qq; insert into \"MSG\"(\"ID\",\"TXT\")",
        "-qg; insert into `MSG`(`ID`,`TXT`)",
        "-qa; select 'ID','TXT' from 'MSG'"})
    void quotingOptions(String flag, String sql) throws Exception {
        Connection c = mem("quote" + flag, MSG);
        String path = file("cli/quote.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")));
        String[] run = main("pw\n", flag, "-t", url("quote" + flag), "sa", path);
        // The statement text comes from the -t trace. With -qa the names are single-quoted and the
        // table stays empty.
        assertTrue((run[0] + run[1]).contains(sql), run[0] + run[1]);
        assertEquals(flag.equals("-qa") ? List.of() : List.of("a|one"), rows(c, "select * from MSG"));
    }

    @Test
    void simulateWritesNothing() throws Exception {
        Connection c = mem("cliSimulate", MSG);
        String path = file("cli/simulate.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")));
        String[] run = main("pw\n", "-z", "-a", url("cliSimulate"), "sa", path);
        // -z still lists the data through -a but reports 0 rows and writes nothing.
        assertTrue(run[0].contains("TXT=one") && run[0].endsWith("0 rows upload complete.\n"), run[0] + run[1]);
        assertEquals(List.of(), rows(c, "select * from MSG"));
    }

    @Test
    void nationalStringOptionBindsWithSetNString() throws Exception {
        String path = file("cli/nstring.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")));
        main("pw\n", tracedUrl("plain"), "sa", path);
        main("pw\n", "-n", tracedUrl("nstring"), "sa", path);
        assertFalse(read("cli/plain.trace.db").contains("setNString("));
        // Only the -n run binds TXT, parameter 2, with setNString.
        assertTrue(read("cli/nstring.trace.db").contains("setNString(2, \"one\")"));
    }

    @Test
    void environmentVariables() throws Exception {
        String path = file("cli/env.xml", dlf("name=\"MSG\"", MSG_COLUMNS + msgRows("a", "one")));
        Files.deleteIfExists(Path.of("cli/env-trace.log"));
        // The options value is given as bare digits, and the same variable with a 0x prefix ends
        // in NumberFormatException. This value sends the trace, statements and data, to
        // DLFLOADER_TRACEFILE rather than standard output. DLFLOADER_NSTRINGCOLUMNS names the
        // columns bound with setNString.
        String out = child(Map.of("DLFLOADER_OPTIONS", "2000", "DLFLOADER_TRACEFILE", "cli/env-trace.log",
            "DLFLOADER_NSTRINGCOLUMNS", "TXT,OTHER"), "pw\n", tracedUrl("env"), "sa", path)[0];
        assertTrue(out.endsWith("1 rows upload complete.\n") && !out.contains("insert"), out);
        String trace = read("cli/env-trace.log");
        assertTrue(trace.contains("insert into MSG(ID,TXT) values (?,?)") && trace.contains("one,"), trace);
        String jdbc = read("cli/env.trace.db");
        assertTrue(jdbc.contains("setNString(2, \"one\")") && jdbc.contains("setString(1, \"a\")"), jdbc);

        String err = child(Map.of("DLFLOADER_OPTIONS", "0x4"), "pw\n", tracedUrl("env"), "sa", path)[1];
        assertTrue(err.contains("NumberFormatException"), err);
    }

    @Test
    void unloadWithColumnsAndWhereLoadsBack() throws Exception {
        Connection c = mem("cliUnload", "create table U(ID varchar(5) primary key, TXT varchar(20), N int)",
            "insert into U values ('a', 'one', 1), ('b', 'two', 2), ('c', 'three', 3)");
        // -x prints the DLF after the password prompt, taking the table, a column list and a WHERE
        // text. Here only b and c are printed, without N.
        String out = main("pw\n", "-x", url("cliUnload"), "sa", "U", "ID, TXT", "N > 1")[0];
        assertTrue(out.startsWith("Password: <?xml"), out);
        String saved = "cli/unload-saved.xml";
        // -s saves the whole table, including N, to the named file.
        main("pw\n", "-s", url("cliUnload"), "sa", saved, "U");
        assertTrue(read(saved).contains("<col name=\"N\">1</col>"));

        TestSupport.sql(c, "delete from U");
        String printed = file("cli/unload-printed.xml", out.substring("Password: ".length()));
        assertTrue(main("pw\n", url("cliUnload"), "sa", printed)[0].endsWith("2 rows upload complete.\n"));
        // The printed DLF lacks N, so b and c come back with N null.
        assertEquals(List.of("b|two|null", "c|three|null"), rows(c, "select * from U order by ID"));
        // b and c are now duplicates and are skipped, so only a is written and it keeps N 1.
        assertTrue(main("pw\n", url("cliUnload"), "sa", saved)[0].endsWith("1 rows upload complete.\n"));
        assertEquals(List.of("a|one|1", "b|two|null", "c|three|null"), rows(c, "select * from U order by ID"));
    }

    @Test
    void xliffUnloadsLoadBack() throws Exception {
        Connection c = mem("cliXliff", "create table X(ID varchar(5) primary key, TXT varchar(20), NOTE varchar(20))",
            "insert into X values ('a', 'one', 'n'), ('b', 'two', null)");
        // -xx prints XLIFF limited by columns and WHERE text, so only unit b appears.
        String printed = main("pw\n", "-xx", url("cliXliff"), "sa", "X", "ID,TXT", "ID = 'b'")[0].substring("Password: ".length());
        assertTrue(printed.contains("<trans-unit id=\"b\">") && !printed.contains("id=\"a\""), printed);
        main("pw\n", "-sx", url("cliXliff"), "sa", "cli/saved.xlf", "X");
        TestSupport.sql(c, "delete from X");
        String run = main("pw\n", url("cliXliff"), "sa", "cli/saved.xlf")[0];
        // -sx saved every row to the file, and loading it into the emptied table restores both
        // rows, with NOTE intact.
        assertTrue(run.endsWith("2 rows upload complete.\n"), run);
        assertEquals(List.of("a|one|n", "b|two|null"), rows(c, "select * from X order by ID"));
    }
}
