// Stand-in for the host's Sql: one piece of generated SQL.
package liquibase.sql;

public interface Sql {
    String toSql();
}
