// Stand-in for the host's PostgresDatabase: PostgreSQL, and EDB's server built on it.
package liquibase.database.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.UnexpectedLiquibaseException;

public class PostgresDatabase extends Database {
    public enum DbTypes { EDB }

    /** EDB when the server's version text names EnterpriseDB, else null. */
    public DbTypes getDbType() {
        try (Statement statement = ((JdbcConnection) getConnection()).getUnderlyingConnection().createStatement();
             ResultSet version = statement.executeQuery("SELECT version()")) {
            return version.next() && version.getString(1).contains("EnterpriseDB") ? DbTypes.EDB : null;
        } catch (SQLException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
