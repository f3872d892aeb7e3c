// Stand-in for the host's Db2zDatabase: DB2 for z/OS.
package liquibase.database.core;

public class Db2zDatabase extends AbstractDb2Database {
}
