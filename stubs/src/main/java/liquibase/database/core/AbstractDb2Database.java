// Stand-in for the host's AbstractDb2Database: the DB2 family.
package liquibase.database.core;

import liquibase.database.Database;

public abstract class AbstractDb2Database extends Database {
}
