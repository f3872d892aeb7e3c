// Stand-in for the host's ChangeSet: the changes that one id and author name.
package liquibase.changelog;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;

public class ChangeSet {
    private final String id;
    private final String author;
    private final List<Change> changes = new ArrayList<>();

    public ChangeSet(String id, String author) {
        this.id = id;
        this.author = author;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public List<Change> getChanges() {
        return changes;
    }

    @Override
    public String toString() {
        // Gives id::author. Liquibase's change set also puts its change log path first.
        return id + "::" + author;
    }
}
