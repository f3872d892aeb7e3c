/*
 * Snapshots Postgres functions through the base generator: a schema gets one Function per distinct
 * function name in its namespace, and a Function gets its name and the text pg_get_functiondef
 * gives as its body, always marked valid. The base binds its values in order, but only as many as
 * the query has '?' marks. The listing query has one mark, so only the schema name is bound. The
 * object query has two, so the schema and function name are bound, and the object type from
 * getObjectType is never bound.
 */
package com.dradedex.liquibase.ext.storedlogic.function.postgres;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Snapshots Postgres functions from pg_proc, with the body pg_get_functiondef gives. Its methods
 * are public because FunctionSnapshotGenerator calls them from another package.
 */
public class PostgresFunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {
    public PostgresFunctionSnapshotGenerator() {
        // Function is the default type. Schema is only added to, so a schema snapshot goes to
        // addTo and lists the schema's functions.
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        return "FUNCTION";
    }

    @Override
    protected StoredDatabaseLogic<Function> createReturnObject() {
        return new Function();
    }

    @Override
    public String getAddToSql(Schema schema, Database database) {
        // prokind 'f' leaves out procedures, aggregates and window functions. An overloaded name is
        // listed once.
        return new StringBuilder()
                .append("SELECT DISTINCT p.proname AS OBJECT_NAME FROM pg_proc p ")
                .append("JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? AND p.prokind = 'f'")
                .toString();
    }

    /**
     * An overloaded name matches several rows, in no set order. The base takes the name and status
     * from the first row and joins every row's body, so snap(x int) and snap() come back as one
     * body holding both definitions.
     */
    @Override
    public String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
        // Postgres keeps no validity, so every function is reported valid.
        return new StringBuilder()
                .append("SELECT p.proname AS OBJECT_NAME, pg_get_functiondef(p.oid) AS OBJECT_BODY, 'VALID' AS STATUS ")
                .append("FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace ")
                .append("WHERE n.nspname = ? AND p.proname = ? AND p.prokind = 'f'")
                .toString();
    }

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
            StoredDatabaseLogic<?> example) throws DatabaseException {
        return super.performSnapshotAndBuildStoredObject(database, example);
    }

    @Override
    public void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        super.addTo(foundObject, snapshot);
    }
}
