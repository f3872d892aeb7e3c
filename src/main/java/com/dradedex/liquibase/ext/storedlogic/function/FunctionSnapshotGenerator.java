/*
 * Snapshots stored functions by giving the shared stored-logic generator SQL and behaviour for
 * each database. The parent first lists function names per schema with getAddToSql, then reads
 * each one with getSnapshotObjectSql and performSnapshotAndBuildStoredObject. For Postgres,
 * listing, reading and addTo all go to a new Postgres or EDB helper picked from the database's db
 * type. MySQL reads go to MySQLFunctionSnapshotGenerator, DB2 and Db2z use catalog queries written
 * here, and every other database uses the parent's defaults. No state is kept between calls, so
 * each delegation builds a fresh helper.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.mysql.MySQLFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.EDBPostgresFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.PostgresFunctionSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

public class FunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {
    public FunctionSnapshotGenerator() {
        // Function is the type this generator produces, and Schema is the type whose snapshot the
        // found functions are added to.
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        return "FUNCTION";
    }

    @Override
	public int getPriority(Class<? extends DatabaseObject> objectType,
			Database database) {
    	// Only these database families get the parent's priority; for any other database this
    	// generator returns PRIORITY_NONE and is not used.
    	if (database instanceof OracleDatabase || database instanceof MySQLDatabase || database instanceof MSSQLDatabase ||
				database instanceof AbstractDb2Database || database instanceof PostgresDatabase) {
			return super.getPriority(objectType, database);
		}
		return PRIORITY_NONE;
	}
    
    @Override
    protected StoredDatabaseLogic<Function> createReturnObject() {
        return new Function();
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) {
        if (database instanceof PostgresDatabase) {
            // The Postgres listing query comes from whichever helper getPostgresFunctionGenerator
            // picks for this database's db type.
            return getPostgresFunctionGenerator(database).getAddToSql(schema, database);
        } else if (database instanceof DB2Database) {
            // Leaves out functions defined by SYSIBM and those with a null body, so only functions
            // with readable source are listed; the single ? takes the schema name.
            return new StringBuilder()
					.append("SELECT FUNCNAME AS OBJECT_NAME FROM SYSCAT.FUNCTIONS where FUNCSCHEMA=?")
					.append(" AND definer not in ('SYSIBM') AND body is not null")
					.toString();
		} else if(database instanceof Db2zDatabase) {
			// SYSROUTINES holds both functions and procedures, so ROUTINETYPE 'F' keeps only
			// functions.
			return new StringBuilder()
					.append("SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSROUTINES where SCHEMA=?")
					.append(" AND ROUTINETYPE = 'F' ")
					.toString();
		} else {
			// Oracle, MSSQL and MySQL use the parent's listing SQL.
			return super.getAddToSql(schema, database);
		}
    }
    
    /**
     * Builds a new helper on every call: the EDB db type gets the EDB generator and every other
     * Postgres type gets the plain one. Any non-Postgres database throws an AssertionError.
     */
    private PostgresFunctionSnapshotGenerator getPostgresFunctionGenerator(Database database) {
    	if(!(database instanceof PostgresDatabase)) {
    		throw new AssertionError("Wrong caller of this method. For Postgres only");
    	}
		PostgresDatabase.DbTypes dbType = ((PostgresDatabase)database).getDbType();
		if(PostgresDatabase.DbTypes.EDB.equals(dbType)) {
			return new EDBPostgresFunctionSnapshotGenerator();
		} else {
			return new PostgresFunctionSnapshotGenerator();
		}

	}

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
		if(database instanceof PostgresDatabase) {
			return getPostgresFunctionGenerator(database).getSnapshotObjectSql(example, database);
		} else if(database instanceof DB2Database) {
			// The two ? placeholders take the schema and then the function name, and STATUS is the
			// literal 'VALID' rather than a catalog column.
			return new StringBuilder()
					.append("select FUNCSCHEMA AS OBJECT_SCHEMA, FUNCNAME AS OBJECT_NAME, BODY AS OBJECT_BODY, CREATE_TIME as CREATED, 'VALID' as STATUS FROM SYSCAT.FUNCTIONS where FUNCSCHEMA=?")
					.append(" AND FUNCNAME=? ")
					.toString();
		} else if(database instanceof Db2zDatabase) {
			return new StringBuilder()
					.append("SELECT SCHEMA AS OBJECT_SCHEMA, NAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATEDTS as CREATED, 'VALID' as STATUS FROM SYSIBM.SYSROUTINES where SCHEMA=?")
					.append(" AND ROUTINETYPE = 'F' AND NAME=? ")
					.toString();
		} else if(database instanceof MySQLDatabase) {
            // The catalog name is used as the MySQL database. Each backtick in a name is doubled
            // so it stays inside the quoted identifier; for example, a`b becomes `a``b`.
            return new StringBuilder()
                    .append("SHOW CREATE FUNCTION `")
                    .append(example.getSchema().getCatalogName().replace("`", "``"))
                    .append("`.`")
                    .append(example.getName().replace("`", "``"))
                    .append("`")
                    .toString();
        } else {
            return super.getSnapshotObjectSql(example, database);
		}
	}
    
	@Override
	protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
		if(database instanceof PostgresDatabase) {
			return getPostgresFunctionGenerator(database).performSnapshotAndBuildStoredObject(database, example);
        } else if (database instanceof MySQLDatabase) {
            // MySQL rows are parsed by the dedicated function generator rather than by the
            // parent's row handling.
            return new MySQLFunctionSnapshotGenerator()
                    .performSnapshotAndBuildStoredObject(database, example);
		} else {
			return super.performSnapshotAndBuildStoredObject(database, example);
		}
	}
	
	@Override
	protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
		if(snapshot.getDatabase() instanceof PostgresDatabase) {
			// Postgres adds found functions to the snapshot through its own helper; all other
			// databases use the parent's schema listing.
			getPostgresFunctionGenerator(snapshot.getDatabase()).addTo(foundObject, snapshot);
		} else {
			super.addTo(foundObject, snapshot);
		}
	}
}
