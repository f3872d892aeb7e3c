// Stand-in for the host's DatabaseSnapshot: a snapshot taken of one database.
package liquibase.snapshot;

import liquibase.database.Database;

public class DatabaseSnapshot {
    private final Database database;

    public DatabaseSnapshot(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }
}
