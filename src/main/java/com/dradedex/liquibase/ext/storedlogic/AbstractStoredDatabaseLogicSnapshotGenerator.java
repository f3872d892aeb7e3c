package com.dradedex.liquibase.ext.storedlogic;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

/**
 * Snapshots one kind of stored logic. A schema gets one object per OBJECT_NAME row of
 * getAddToSql; an object is built from the OBJECT_NAME, OBJECT_BODY and STATUS rows of
 * getSnapshotObjectSql. The queries written here mark their values with '?', bound in order: the
 * schema, then the object's name, then the object type, as many as the query marks.
 */
public abstract class AbstractStoredDatabaseLogicSnapshotGenerator implements SnapshotGenerator {
    private final Class<? extends DatabaseObject> defaultFor;
    private final Class<? extends DatabaseObject>[] addsTo;

    protected AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor,
            Class<? extends DatabaseObject>[] addsTo) {
        this.defaultFor = defaultFor;
        this.addsTo = addsTo;
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Checked first, so a type that matches both defaultFor and addsTo gets PRIORITY_DEFAULT.
        if (defaultFor.isAssignableFrom(objectType)) {
            return PRIORITY_DEFAULT;
        }
        for (Class<? extends DatabaseObject> type : addsTo) {
            if (type.isAssignableFrom(objectType)) {
                return PRIORITY_ADDITIONAL;
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    public DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // A schema is filled in place and returned. Anything else must be a StoredDatabaseLogic,
        // or the cast throws.
        if (example instanceof Schema) {
            addTo(example, snapshot);
            return example;
        }
        return performSnapshotAndBuildStoredObject(snapshot.getDatabase(), (StoredDatabaseLogic<?>) example);
    }

    /** The type's name as the catalog queries write it, e.g. "PROCEDURE". */
    protected abstract String getObjectType(Database database);

    protected abstract StoredDatabaseLogic<?> createReturnObject();

    /**
     * Two marks: the schema, then the type.
     */
    protected String getAddToSql(Schema schema, Database database) {
        if (database instanceof OracleDatabase) {
            return new StringBuilder()
                    .append("SELECT OBJECT_NAME FROM ALL_OBJECTS WHERE OWNER = ? AND OBJECT_TYPE = ?")
                    .toString();
        }
        // MySQL, MariaDB and MSSQL all keep their routines in the standard view.
        return new StringBuilder()
                .append("SELECT ROUTINE_NAME AS OBJECT_NAME FROM INFORMATION_SCHEMA.ROUTINES ")
                .append("WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ?")
                .toString();
    }

    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
        // Oracle's query marks all three values. The other query marks two, so the type is not
        // bound.
        if (database instanceof OracleDatabase) {
            // ALL_SOURCE holds the body one line a row, in LINE order; the status is the object's.
            return new StringBuilder()
                    .append("SELECT s.NAME AS OBJECT_NAME, s.TEXT AS OBJECT_BODY, o.STATUS AS STATUS ")
                    .append("FROM ALL_SOURCE s JOIN ALL_OBJECTS o ON o.OWNER = s.OWNER AND o.OBJECT_NAME = s.NAME ")
                    .append("AND o.OBJECT_TYPE = s.TYPE WHERE s.OWNER = ? AND s.NAME = ? AND s.TYPE = ? ORDER BY s.LINE")
                    .toString();
        }
        // MSSQL keeps no validity, so every object is reported valid.
        return new StringBuilder()
                .append("SELECT o.name AS OBJECT_NAME, m.definition AS OBJECT_BODY, 'VALID' AS STATUS ")
                .append("FROM sys.sql_modules m JOIN sys.objects o ON o.object_id = m.object_id ")
                .append("WHERE SCHEMA_NAME(o.schema_id) = ? AND o.name = ?")
                .toString();
    }

    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
            StoredDatabaseLogic<?> example) throws DatabaseException {
        // All three values are passed every time; query binds only as many as the SQL marks.
        List<Map<String, ?>> rows = query(database, getSnapshotObjectSql(example, database),
                getSchemaName(example.getSchema(), database), example.getName(), getObjectType(database));

        StringBuilder body = new StringBuilder();
        String name = null;
        // With no rows, the name and validity stay null and the body becomes "".
        Boolean isValid = null;
        for (Map<String, ?> row : rows) {
            // Name and status come from the first row; each row adds its part of the body.
            if (name == null) {
                name = (String) row.get("OBJECT_NAME");
                // Any status other than exactly "VALID", null included, counts as invalid.
                isValid = "VALID".equals(row.get("STATUS"));
            }
            if (row.get("OBJECT_BODY") != null) {
                body.append(row.get("OBJECT_BODY"));
            }
        }
        // \r\n is replaced first, or each one would become two line ends. "a\r\nb\rc" gives
        // "a\nb\nc".
        String text = body.toString().replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        // trimToEmpty also drops blanks at both ends of the body.
        return createReturnObject().setSchema(example.getSchema()).setName(name).setValid(isValid)
                .setBody(StringUtil.trimToEmpty(text));
    }

    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        Schema schema = (Schema) foundObject;
        Database database = snapshot.getDatabase();
        for (Map<String, ?> row : query(database, getAddToSql(schema, database), getSchemaName(schema, database),
                getObjectType(database))) {
            // Objects get a name only here. Their body and validity are read later by
            // performSnapshotAndBuildStoredObject.
            schema.addDatabaseObject(createReturnObject().setSchema(schema).setName((String) row.get("OBJECT_NAME")));
        }
    }

    @SuppressWarnings("unchecked")
    protected List<Map<String, ?>> castToListOfMaps(List<?> rows) {
        return (List<Map<String, ?>>) rows;
    }

    // Oracle, MySQL and DB2 schemas come as catalogs, as the queries of the subclasses use them.
    // MSSQL and Postgres have schemas of their own.
    private String getSchemaName(Schema schema, Database database) {
        if (database instanceof MSSQLDatabase || database instanceof PostgresDatabase) {
            return schema.getName();
        }
        return schema.getCatalogName();
    }

    // A query with its values inline has no marks, and then none is bound.
    protected List<Map<String, ?>> query(Database database, String sql, Object... values) throws DatabaseException {
        // Counts every '?', including one inside a quoted literal. Values beyond the marks are
        // dropped, and missing ones are bound as null. With 2 marks, (schema, name, type) binds
        // schema and name.
        int marks = sql.replaceAll("[^?]", "").length();
        // Always runs over the "jdbc" executor, even when "sqlplus" runs the changes.
        return castToListOfMaps(Scope.getCurrentScope()
                .getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement(sql, Arrays.copyOf(values, marks))));
    }
}
