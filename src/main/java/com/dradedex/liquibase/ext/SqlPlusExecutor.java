package com.dradedex.liquibase.ext;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.exception.DatabaseException;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.sql.Sql;

/**
 * The executor named "sqlplus": runs the SQL of each change through the sqlplus program, for the
 * change's change set. Statements of its own still run over JDBC.
 */
public class SqlPlusExecutor extends JdbcExecutor {
    @Override
    public String getName() {
        return "sqlplus";
    }

    @Override
    public void execute(Change change) throws DatabaseException {
        // The cast runs here, outside the try, so a change that is not an AbstractSQLChange throws
        // ClassCastException, not DatabaseException.
        Sql[] sqlStrings = {((AbstractSQLChange) change)::getSql};
        try {
            new SqlPlusRunner(change.getChangeSet(), sqlStrings, Scope.getCurrentScope().getResourceAccessor())
                    .executeCommand(database);
        } catch (Exception e) {
            // Any runner failure becomes the cause of a DatabaseException.
            throw new DatabaseException(e);
        }
    }
}
