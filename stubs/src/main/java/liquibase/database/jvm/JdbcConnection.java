// Stand-in for the host's JdbcConnection: a DatabaseConnection over a java.sql.Connection.
package liquibase.database.jvm;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;

public class JdbcConnection implements DatabaseConnection {
    private String url;
    private Connection connection;

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        try {
            // A driver that declines the URL gives null, which is stored here unchecked; the
            // host's JdbcConnection throws DatabaseException then.
            this.connection = driverObject.connect(url, driverProperties);
            this.url = url;
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    public Connection getUnderlyingConnection() {
        return connection;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public String getConnectionUserName() {
        try {
            return connection.getMetaData().getUserName();
        } catch (SQLException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
