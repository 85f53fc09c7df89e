/*
 * Checks the loader against databases reached in different ways. These are Oracle thin URLs where
 * NUM and REV come from Oracle sequences, a SYS login, a server-side kprb connection, other
 * vendors' URLs that must find their drivers, and an H2 connection that a proxy presents as DB2.
 * Each test prepares its schema over its own JDBC connection and loads through a fresh
 * Loader.getLoader() instance. It then reads the table back over that same connection as
 * pipe-joined rows.
 */
package oracle.i18n.dlf;

import static oracle.i18n.dlf.TestSupport.dlf;
import static oracle.i18n.dlf.TestSupport.file;
import static oracle.i18n.dlf.TestSupport.rows;
import static oracle.i18n.dlf.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** DatabaseHandler.getConnection and what depends on the database it reaches. */
class ConnectionTest {

    /**
     * The data rows give only ID and TXT, so NUM must be filled from sequence S and REV from
     * sequence T. ID is the lookup key that decides which file rows match stored rows.
     */
    static final String ITEMS = "<lookup-key><column name=\"ID\"/></lookup-key><columns>"
        + "<column name=\"ID\" type=\"string\"/><column name=\"NUM\" type=\"number\" sequence=\"S\"/>"
        + "<column name=\"REV\" type=\"number\" sequence=\"T\"/><column name=\"TXT\" type=\"string\"/></columns>";

    /**
     * Drops and recreates sequences S (starting at 100) and T (starting at 500) and the ITEMS
     * table, so every run starts from known sequence values. The connection stays open so the
     * caller can read the results.
     */
    static Connection oracle(String sid) throws Exception {
        Class.forName("oracle.jdbc.OracleDriver");
        Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "scott", "tiger");
        sql(c, "drop table if exists ITEMS", "drop sequence if exists S", "drop sequence if exists T",
            "create sequence S start with 100", "create sequence T start with 500",
            "create table ITEMS(ID varchar(20) primary key, NUM number(10), REV number(10), TXT varchar(100))");
        return c;
    }

    /** Loads the rows a (with textOfA) and b ("two") into ITEMS through url in the given mode. */
    static void loadItems(String url, LoadingMode mode, String textOfA) throws Exception {
        String path = file("conn/items.xml", dlf("name=\"ITEMS\"", ITEMS + DLFLoaderTest.msgRows("a", textOfA, "b", "two")));
        DLFLoader loader = Loader.getLoader();
        loader.setLoadingMode(mode);
        loader.open(url, "scott", "tiger");
        assertEquals(2, loader.load(path));
        loader.close();
    }

    @Test
    void oracleUrlFillsSequenceColumns() throws Exception {
        Connection c = oracle("SEQ");
        // On fresh sequences a is inserted first and takes 100 and 500, then b takes 101 and 501.
        loadItems("jdbc:oracle:thin:@localhost:1521:SEQ", LoadingMode.SKIP_DUPLICATES, "one");
        assertEquals(List.of("a|100|500|one", "b|101|501|two"), rows(c, "select * from ITEMS order by ID"));
    }

    @ParameterizedTest
    @CsvSource({"MERGE_DUPLICATES, a|101|501|new, b|102|502|two", "UPDATE_DUPLICATES, a|102|502|new, b|101|501|two"})
    void mergeOrUpdateUpdatesOneRowAndInsertsAnother(LoadingMode mode, String a, String b) throws Exception {
        Connection c = oracle(mode.name());
        sql(c, "insert into ITEMS values ('a', S.nextval, T.nextval, 'old')");
        // Uses the //host:port/service form of the thin URL, where the previous test used the
        // host:port:SID form.
        loadItems("jdbc:oracle:thin:@//localhost:1521/" + mode.name(), mode, "new");
        assertEquals(List.of(a, b), rows(c, "select * from ITEMS order by ID"));
    }

    @Test
    void sysLogsOnWithItsPropertiesAndTheServerUsesKprb() throws Exception {
        Class.forName("oracle.jdbc.OracleDriver");
        sql(DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:SYSDB", "SYS", "manager"),
            "create table if not exists MSG(ID varchar(20) primary key, TXT varchar(100))", "delete from MSG");
        String file = dlf("name=\"MSG\"", DLFLoaderTest.MSG_COLUMNS + DLFLoaderTest.msgRows("a", "one"));
        DLFLoader loader = Loader.getLoader();
        loader.open("jdbc:oracle:thin:@localhost:1521:SYSDB", "sys", "manager");
        assertEquals(1, loader.load(new StringReader(file)));
        loader.close();
        // A wrong password must surface as an SQLException from open.
        assertThrows(SQLException.class, () -> loader.open("jdbc:oracle:thin:@localhost:1521:SYSDB", "sys", "wrong"));

        Connection server = DriverManager.getConnection("jdbc:oracle:kprb:");
        sql(server, "create table if not exists MSG(ID varchar(20) primary key, TXT varchar(100))", "delete from MSG");
        // With oracle.server.version set, the row is expected in the table read through the kprb
        // connection. So open must leave the thin URL, user and password it is given unused and
        // load over the server-side connection.
        System.setProperty("oracle.server.version", "19.0.0");
        try {
            loader.open("jdbc:oracle:thin:@localhost:1521:UNUSED", "scott", "ignored");
            assertEquals(1, loader.load(new StringReader(file)));
            loader.close();
        } finally {
            // Cleared in finally so that later tests never run with the server property set, even
            // when the load fails.
            System.clearProperty("oracle.server.version");
        }
        assertEquals(List.of("a|one"), rows(server, "select * from MSG"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jdbc:sqlserver://localhost:1;encrypt=false", "jdbc:db2://localhost:1/DB",
        "jdbc:teradata://localhost/DBS_PORT=1", "jdbc:mysql://localhost:1/db"})
    void eachNamedDriverIsFoundAndRefusesAClosedPort(String url) throws Exception {
        // Nothing is expected to answer on port 1, so open must fail. The message must not be
        // DriverManager's "No suitable driver", which shows that some driver accepted the URL.
        SQLException e = assertThrows(SQLException.class, () -> Loader.getLoader().open(url, "u", "p"));
        assertFalse(e.getMessage().contains("No suitable driver"), e.getMessage());
    }

    @Test
    void db2UsesNextValueFor() throws Exception {
        Connection h2 = TestSupport.mem("db2", "create sequence S start with 7", "create sequence T start with 70",
            "create table ITEMS(ID varchar(20) primary key, NUM int, REV int, TXT varchar(100))");
        // Every Connection call is forwarded to the H2 connection. Only the DatabaseMetaData from
        // getMetaData is wrapped again, so that getDatabaseProductName reports a DB2 name and the
        // loader writes DB2 sequence syntax, which is checked in the trace log.
        Connection db2 = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
                Object result = invoke(h2, method, args);
                return !method.getName().equals("getMetaData") ? result : Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DatabaseMetaData.class}, (p, m, a) ->
                        m.getName().equals("getDatabaseProductName") ? "DB2/LINUXX8664" : invoke(result, m, a));
            });
        DLFLoader loader = Loader.getLoader();
        loader.open(db2);
        loader.setTraceLog(true);
        loader.setTraceLogFile(file("conn/db2.log", ""));
        assertEquals(1, loader.load(new StringReader(dlf("name=\"ITEMS\"", ITEMS
            + "<dataset><row><col name=\"ID\">a</col><col name=\"TXT\">one</col></row></dataset>"))));
        assertEquals(List.of("a|7|70|one"), rows(h2, "select * from ITEMS"));
        assertTrue(TestSupport.read("conn/db2.log").contains("values (?,NEXT VALUE FOR S,NEXT VALUE FOR T,?)"));
    }

    /**
     * Method.invoke wraps the target's exception in InvocationTargetException. Rethrowing the
     * cause lets a proxied call throw the real SQLException, which Connection methods declare,
     * rather than an UndeclaredThrowableException.
     */
    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
