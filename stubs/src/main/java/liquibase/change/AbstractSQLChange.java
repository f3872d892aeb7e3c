// Stand-in for the host's AbstractSQLChange: a change made of SQL text; it joins the change set it is made for.
package liquibase.change;

import liquibase.changelog.ChangeSet;

public abstract class AbstractSQLChange implements Change {
    private final ChangeSet changeSet;
    private final String sql;
    private final String endDelimiter;

    protected AbstractSQLChange(ChangeSet changeSet, String sql, String endDelimiter) {
        this.changeSet = changeSet;
        this.sql = sql;
        this.endDelimiter = endDelimiter;
        // Liquibase joins changes through ChangeSet.addChange instead.
        changeSet.getChanges().add(this);
    }

    @Override
    public ChangeSet getChangeSet() {
        return changeSet;
    }

    public String getSql() {
        return sql;
    }

    public String getEndDelimiter() {
        return endDelimiter;
    }
}
