/*
 * Stand-in for an Oracle server, which can't be had here: jdbc:oracle:thin:@//HOST:PORT/NAME is served by the
 * H2 server at HOST:PORT (database mem:NAME in Oracle mode, kept while the server runs), with a view
 * ALL_TABLES (OWNER, TABLE_NAME) created when absent. Start the server with
 * java -cp "stubs/target/lib/*" org.h2.tools.Server -tcp -tcpPort PORT -ifNotExists
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
    /**
     * Only the //HOST:PORT/NAME form matches. Oracle's thin driver also takes HOST:PORT:SID and
     * TNS descriptors, which give null here.
     */
    private static final Pattern URL = Pattern.compile("jdbc:oracle:[^@]*@//([^/]+)/(\\w+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:h2:tcp://" + matcher.group(1) + "/mem:"
                + matcher.group(2) + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE VIEW IF NOT EXISTS ALL_TABLES AS "
                    + "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES");
        }
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
