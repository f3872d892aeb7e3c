// Stand-in for the host's JdbcExecutor: runs statements over the database's JDBC connection.
package liquibase.executor.jvm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.statement.core.RawSqlStatement;

public class JdbcExecutor implements Executor {
    protected Database database;

    private interface RowMapper<T> {
        T map(ResultSet row) throws SQLException;
    }

    @Override
    public String getName() {
        return "jdbc";
    }

    @Override
    public void setDatabase(Database database) {
        this.database = database;
    }

    @Override
    public void execute(RawSqlStatement sql) throws DatabaseException {
        try (PreparedStatement statement = prepare(sql)) {
            statement.execute();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public void execute(Change change) throws DatabaseException {
        // Only an AbstractSQLChange works here, and its SQL runs as one statement; the host's
        // executor runs each statement the change generates for the database.
        execute(new RawSqlStatement(((AbstractSQLChange) change).getSql()));
    }

    @Override
    public <T> List<T> queryForList(RawSqlStatement sql, Class<T> requiredType) throws DatabaseException {
        return query(sql, row -> row.getObject(1, requiredType));
    }

    @Override
    public List<Map<String, ?>> queryForList(RawSqlStatement sql) throws DatabaseException {
        return query(sql, row -> {
            ResultSetMetaData columns = row.getMetaData();
            Map<String, Object> map = new HashMap<>();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                map.put(columns.getColumnLabel(i).toUpperCase(), row.getObject(i));
            }
            return map;
        });
    }

    private <T> List<T> query(RawSqlStatement sql, RowMapper<T> mapper) throws DatabaseException {
        try (PreparedStatement statement = prepare(sql); ResultSet rows = statement.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rows.next()) {
                result.add(mapper.map(rows));
            }
            return result;
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    private PreparedStatement prepare(RawSqlStatement sql) throws SQLException {
        PreparedStatement statement = ((JdbcConnection) database.getConnection()).getUnderlyingConnection()
                .prepareStatement(sql.getSql());
        for (int i = 0; i < sql.getParameters().length; i++) {
            statement.setObject(i + 1, sql.getParameters()[i]);
        }
        return statement;
    }
}
