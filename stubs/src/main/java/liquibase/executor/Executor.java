// Stand-in for the host's Executor: runs statements and changes against a database; registered ones are found by name.
package liquibase.executor;

import java.util.List;
import java.util.Map;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.statement.core.RawSqlStatement;

public interface Executor {
    String getName();

    void setDatabase(Database database);

    void execute(RawSqlStatement sql) throws DatabaseException;

    void execute(Change change) throws DatabaseException;

    <T> List<T> queryForList(RawSqlStatement sql, Class<T> requiredType) throws DatabaseException;

    /** Each row as a map keyed by the upper-cased column label. */
    List<Map<String, ?>> queryForList(RawSqlStatement sql) throws DatabaseException;
}
