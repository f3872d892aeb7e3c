// Stand-in for the host's Schema: a schema and the objects a snapshot found in it.
package liquibase.structure.core;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.DatabaseObject;

public class Schema implements DatabaseObject {
    private final String catalogName;
    private final String name;
    private final List<DatabaseObject> objects = new ArrayList<>();

    public Schema(String catalogName, String name) {
        this.catalogName = catalogName;
        this.name = name;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getName() {
        return name;
    }

    public void addDatabaseObject(DatabaseObject object) {
        objects.add(object);
    }

    /**
     * Matches subclasses and keeps duplicates, while the host's Schema keeps a set per exact
     * object class.
     */
    public <T extends DatabaseObject> List<T> getDatabaseObjects(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (DatabaseObject object : objects) {
            if (type.isInstance(object)) {
                found.add(type.cast(object));
            }
        }
        return found;
    }
}
