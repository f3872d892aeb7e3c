// Stand-in for the host's DB2Database: DB2 for Linux, Unix and Windows.
package liquibase.database.core;

public class DB2Database extends AbstractDb2Database {
}
