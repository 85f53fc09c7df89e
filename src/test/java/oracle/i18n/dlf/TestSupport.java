package oracle.i18n.dlf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Helpers shared by the tests: H2 databases, files under the working directory (target/), runs of Loader.main. */
final class TestSupport {
    private TestSupport() {
    }

    /** An in-memory H2 database that lives until the test JVM ends, with the given statements run. */
    static Connection mem(String name, String... statements) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "pw");
        sql(c, statements);
        return c;
    }

    static void sql(Connection c, String... statements) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (String q : statements) {
                s.execute(q);
            }
        }
    }

    /** Each row of the query as its columns' strings joined by '|', nulls as "null". */
    static List<String> rows(Connection c, String query) throws SQLException {
        List<String> result = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    /** Writes text as UTF-8 to name in the working directory and returns the path. */
    static String file(String name, String text) throws Exception {
        Path p = Path.of(name).toAbsolutePath();
        Files.createDirectories(p.getParent());
        Files.writeString(p, text, StandardCharsets.UTF_8);
        return p.toString();
    }

    static String read(String name) throws Exception {
        return Files.readString(Path.of(name), StandardCharsets.UTF_8);
    }

    /** A DLF file: the table element with the given attributes around the given body. */
    static String dlf(String tableAttributes, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<table " + tableAttributes + ">" + body + "</table>";
    }

    /** Runs Loader.main in this JVM with stdin as standard input; returns standard out and standard error. */
    static String[] main(String stdin, String... args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(o, true, "UTF-8"));
            System.setErr(new PrintStream(e, true, "UTF-8"));
            Loader.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {unmask(o.toString("UTF-8")), e.toString("UTF-8")};
    }

    /** Runs Loader.main in a child JVM with this classpath; returns standard out and standard error. */
    static String[] child(Map<String, String> env, String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "oracle.i18n.dlf.Loader"));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().putAll(env);
        File out = File.createTempFile("child", ".out", new File("."));
        File err = File.createTempFile("child", ".err", new File("."));
        pb.redirectOutput(out).redirectError(err);
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the program did not end within 30 s: " + read(out.getPath()));
        }
        String[] result = {unmask(read(out.getPath())), read(err.getPath())};
        out.delete();
        err.delete();
        return result;
    }

    /** Drops the backspace-and-asterisk pairs that the password masking writes. */
    private static String unmask(String s) {
        return s.replace("\b*", "");
    }
}
