// Stand-in for the host's DatabaseConnection: the registered kind is the one the host opens connections with.
package liquibase.database;

import java.sql.Driver;
import java.util.Properties;

import liquibase.exception.DatabaseException;

public interface DatabaseConnection {
    void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException;

    String getURL();

    String getConnectionUserName();
}
