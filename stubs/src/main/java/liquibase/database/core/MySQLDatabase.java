// Stand-in for the host's MySQLDatabase: MySQL and the databases that speak its dialect.
package liquibase.database.core;

import liquibase.database.Database;

public class MySQLDatabase extends Database {
}
