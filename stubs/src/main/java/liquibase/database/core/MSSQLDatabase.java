// Stand-in for the host's MSSQLDatabase: Microsoft SQL Server.
package liquibase.database.core;

import liquibase.database.Database;

public class MSSQLDatabase extends Database {
}
