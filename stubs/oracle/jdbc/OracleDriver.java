/*
 * Stand-in for the Oracle database and its JDBC driver, which cannot be had here. It is not that
 * driver: it accepts jdbc:oracle: URLs and hands them on to an H2 file database in Oracle mode,
 * named after the URL's last part (the SID or service name; "kprb" for the server-side URL) in
 * the working directory. The connection it returns reports a product name starting with
 * "Oracle" and passes everything else to H2 unchanged.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring("jdbc:oracle:".length()).split("[:/@]+");
        String name = url.startsWith("jdbc:oracle:kprb:") ? "kprb" : parts[parts.length - 1];
        Properties h2 = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info.getProperty(key) != null) {
                h2.setProperty(key, info.getProperty(key));
            }
        }
        Connection connection = DriverManager.getConnection("jdbc:h2:./" + name + ";MODE=Oracle", h2);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                Object result = invoke(connection, method, args);
                if (!method.getName().equals("getMetaData")) {
                    return result;
                }
                DatabaseMetaData meta = (DatabaseMetaData) result;
                return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                    new Class<?>[] {DatabaseMetaData.class}, (p, m, a) ->
                        m.getName().equals("getDatabaseProductName") ? "Oracle" : invoke(meta, m, a));
            });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
