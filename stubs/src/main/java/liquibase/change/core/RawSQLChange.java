// Stand-in for the host's RawSQLChange: the <sql> change of a change log.
package liquibase.change.core;

import liquibase.change.AbstractSQLChange;
import liquibase.changelog.ChangeSet;

public class RawSQLChange extends AbstractSQLChange {
    public RawSQLChange(ChangeSet changeSet, String sql, String endDelimiter) {
        super(changeSet, sql, endDelimiter);
    }
}
