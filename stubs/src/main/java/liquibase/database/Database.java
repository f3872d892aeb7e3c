// Stand-in for the host's Database: one database, reached through its connection.
package liquibase.database;

import java.sql.Connection;
import java.sql.SQLException;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.UnexpectedLiquibaseException;

public abstract class Database {
    private DatabaseConnection connection;

    public DatabaseConnection getConnection() {
        return connection;
    }

    public void setConnection(DatabaseConnection connection) {
        this.connection = connection;
    }

    /** The connection's current schema, else its catalog. */
    public String getLiquibaseCatalogName() {
        try {
            Connection jdbc = ((JdbcConnection) connection).getUnderlyingConnection();
            String schema = jdbc.getSchema();
            return schema != null ? schema : jdbc.getCatalog();
        } catch (SQLException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
