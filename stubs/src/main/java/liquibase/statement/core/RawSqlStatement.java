// Stand-in for the host's RawSqlStatement: SQL as written, with the values bound to its '?' marks in order.
package liquibase.statement.core;

public class RawSqlStatement {
    private final String sql;
    private final Object[] parameters;

    public RawSqlStatement(String sql, Object... parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
