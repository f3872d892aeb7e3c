// Stand-in for the host's Change: one change of a change set.
package liquibase.change;

import liquibase.changelog.ChangeSet;

public interface Change {
    ChangeSet getChangeSet();
}
