// Stand-in for the host's SnapshotGenerator: the host asks the registered generator of the highest priority.
package liquibase.snapshot;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;

public interface SnapshotGenerator {
    int PRIORITY_NONE = -1;
    int PRIORITY_DEFAULT = 1;
    int PRIORITY_ADDITIONAL = 50;

    int getPriority(Class<? extends DatabaseObject> objectType, Database database);

    /** A Schema gets the objects found in it added; any other object comes back filled in. */
    DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException;
}
