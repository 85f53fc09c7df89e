package oracle.i18n.dlf;

import static oracle.i18n.dlf.TestSupport.dlf;
import static oracle.i18n.dlf.TestSupport.file;
import static oracle.i18n.dlf.TestSupport.rows;
import static oracle.i18n.dlf.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

/** DatabaseHandler.getConnection and what depends on the database it reaches. */
class ConnectionTest {

    static final String ITEMS = "<lookup-key><column name=\"ID\"/></lookup-key><columns>"
        + "<column name=\"ID\" type=\"string\"/><column name=\"NUM\" type=\"number\" sequence=\"S\"/>"
        + "<column name=\"REV\" type=\"number\" sequence=\"T\"/><column name=\"TXT\" type=\"string\"/></columns>";

    static Connection oracle(String sid) throws Exception {
        Class.forName("oracle.jdbc.OracleDriver");
        Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "scott", "tiger");
        sql(c, "drop table if exists ITEMS", "drop sequence if exists S", "drop sequence if exists T",
            "create sequence S start with 100", "create sequence T start with 500",
            "create table ITEMS(ID varchar(20) primary key, NUM number(10), REV number(10), TXT varchar(100))");
        return c;
    }

    @Test
    void oracleUrlFillsSequenceColumns() throws Exception {
        Connection c = oracle("SEQ");
        String path = file("conn/seq.xml", dlf("name=\"ITEMS\"", ITEMS
            + "<dataset><row><col name=\"ID\">a</col><col name=\"TXT\">one</col></row>"
            + "<row><col name=\"ID\">b</col><col name=\"TXT\">two</col></row></dataset>"));
        DLFLoader loader = Loader.getLoader();
        loader.open("jdbc:oracle:thin:@localhost:1521:SEQ", "scott", "tiger");
        assertEquals(2, loader.load(path));
        loader.close();
        assertEquals(List.of("a|100|500|one", "b|101|501|two"), rows(c, "select * from ITEMS order by ID"));
    }

    @Test
    void mergeUpdatesOneRowAndInsertsAnother() throws Exception {
        Connection c = oracle("MERGE");
        sql(c, "insert into ITEMS values ('a', S.nextval, T.nextval, 'old')");
        String path = file("conn/merge.xml", dlf("name=\"ITEMS\"", ITEMS
            + "<dataset><row><col name=\"ID\">a</col><col name=\"TXT\">new</col></row>"
            + "<row><col name=\"ID\">b</col><col name=\"TXT\">two</col></row></dataset>"));
        DLFLoader loader = Loader.getLoader();
        loader.setLoadingMode(LoadingMode.MERGE_DUPLICATES);
        loader.open("jdbc:oracle:thin:@//localhost:1521/MERGE", "scott", "tiger");
        assertEquals(2, loader.load(path));
        loader.close();
        assertEquals(List.of("a|101|501|new", "b|102|502|two"), rows(c, "select * from ITEMS order by ID"));
    }
}
