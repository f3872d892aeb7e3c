// Stand-in for the host's MariaDBDatabase: MariaDB, a MySQLDatabase.
package liquibase.database.core;

public class MariaDBDatabase extends MySQLDatabase {
}
