/*
 * Snapshots stored procedures for Oracle, MySQL, MSSQL and DB2 databases by supplying SQL for each
 * database to the shared stored-logic generator. getAddToSql lists the procedure names in a
 * schema, and getSnapshotObjectSql reads a single procedure. DB2 and Db2z use catalog queries
 * written here, MySQL uses SHOW CREATE PROCEDURE, and other databases fall back to the parent's
 * SQL. MySQLStoredProcedureSnapshotGenerator extends this class and reuses its MySQL query.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class StoredProcedureSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {
    public StoredProcedureSnapshotGenerator() {
        // StoredProcedure is the type this generator produces, and found procedures are added to
        // each Schema's snapshot.
        super(StoredProcedure.class, new Class[]{Schema.class});
    }

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Postgres is not in this list, so for Postgres this generator returns PRIORITY_NONE.
		if (database instanceof OracleDatabase || database instanceof MySQLDatabase || database instanceof MSSQLDatabase ||
				database instanceof AbstractDb2Database) {
			return super.getPriority(objectType, database);
		}
		return PRIORITY_NONE;
	}

    @Override
    protected String getObjectType(Database database) {
        return "PROCEDURE";
    }

    @Override
    protected StoredDatabaseLogic<StoredProcedure> createReturnObject() {
        return new StoredProcedure();
    }

	@Override
	protected String getAddToSql(Schema schema, Database database) {
		if(database instanceof DB2Database) {
			// Leaves out procedures defined by SYSIBM and those with null text; the ? takes the
			// schema name.
			return new StringBuilder()
					.append("SELECT PROCNAME AS OBJECT_NAME FROM SYSCAT.PROCEDURES where PROCSCHEMA=?")
					.append(" AND definer not in ('SYSIBM') AND text is not null")
					.toString();
		} else if(database instanceof Db2zDatabase) {
			// ROUTINETYPE 'P' keeps procedures apart from the functions stored in the same routine
			// table.
			return new StringBuilder()
					.append("SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSROUTINES where SCHEMA=?")
					.append(" AND ROUTINETYPE = 'P' ")
					.toString();
		} else {
			return super.getAddToSql(schema, database);
		}
	}

    @Override
	protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
		if(database instanceof DB2Database) {
			// The two placeholders take the schema and then the procedure name, and STATUS is the
			// literal 'VALID'.
			return new StringBuilder()
					.append("select PROCSCHEMA AS OBJECT_SCHEMA, PROCNAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATE_TIME as CREATED, 'VALID' as STATUS FROM syscat.PROCEDURES where PROCSCHEMA=?")
					.append(" AND PROCNAME=? ")
					.toString();
		} else if(database instanceof Db2zDatabase) {
			return new StringBuilder()
					.append("SELECT SCHEMA AS OBJECT_SCHEMA, NAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATEDTS as CREATED, 'VALID' as STATUS FROM SYSIBM.SYSROUTINES where SCHEMA=?")
					.append(" AND ROUTINETYPE = 'P' AND NAME=? ")
					.toString();
		} else if(database instanceof MySQLDatabase) {
            // The catalog name is used as the MySQL database, and doubled backticks keep a name
            // that contains a backtick inside the quotes; MySQLStoredProcedureSnapshotGenerator
            // parses the rows this returns.
            return new StringBuilder()
                    .append("SHOW CREATE PROCEDURE `")
                    .append(example.getSchema().getCatalogName().replace("`", "``"))
                    .append("`.`")
                    .append(example.getName().replace("`", "``"))
                    .append("`")
                    .toString();
        } else {
            // Oracle and MSSQL use the parent's query.
            return super.getSnapshotObjectSql(example, database);
		}
	}

}
