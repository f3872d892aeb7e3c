/*
 * Reads MySQL and MariaDB stored procedures from SHOW CREATE PROCEDURE output and ranks above the
 * generic procedure generator for those databases. The snapshot method runs the inherited query
 * and takes the name and body from the first row. It then strips the DEFINER clause, normalises
 * line endings and trims the text. A second method works on a different row layout: it takes the
 * name and STATUS from the first row, builds a parameter list from all rows, and puts a CREATE
 * PROCEDURE header in front of the body.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.StringUtil;

public class MySQLStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof MySQLDatabase && super.getPriority(objectType, database) != PRIORITY_NONE) {
            // PRIORITY_ADDITIONAL applies to MySQLDatabase and its subclasses, MariaDB included, for
            // the types the parent snapshots. Other databases fall through to the parent's rules.
            return PRIORITY_ADDITIONAL;
        }
        return super.getPriority(objectType, database);
    }

    /***
     * Builds a stored procedure from the output of SHOW CREATE PROCEDURE.
     */
    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
            StoredDatabaseLogic<?> example) throws DatabaseException {


        // For MySQL the inherited SQL is SHOW CREATE PROCEDURE `catalog`.`name`, and it runs
        // through the current Scope's jdbc executor.
        String querySql = getSnapshotObjectSql(example, database);
        List<Map<String, ?>> rows = castToListOfMaps(Scope.getCurrentScope()
                .getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement(querySql)));

        // Each row carries the "PROCEDURE" name and its "CREATE PROCEDURE" text
        StringBuilder newBody = new StringBuilder();

        // Stays null when the query returns no rows; the procedure is then returned with a null
        // name and an empty body.
        String procName = null;

        for (Map<String, ?> row : rows) {

            if (procName == null) {
                procName = (String) row.get("PROCEDURE");
            }

            // After the first row newBody always holds at least a newline, so only the first row's
            // body is used and later rows add nothing.
            if (newBody.length() == 0) {
                String body = (String) row.get("CREATE PROCEDURE");
                // The code treats a null body as missing read permission: it stores a placeholder
                // and sends the warning to both the UI and the log.
                if (body == null) {
                    body = " [CANNOT READ OBJECT BODY]";
                    String nameSpecificWarning = null;
                    // MariaDBDatabase is tested first because it is a MySQLDatabase too; in the
                    // other order MariaDB would get the MySQL message.
                    if (database instanceof MariaDBDatabase) {
                        nameSpecificWarning = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.liquibase.com/workflows/liquibase-pro/mariadbgrants.html\n";
                    } else if (database instanceof MySQLDatabase) {
                        nameSpecificWarning = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\nMySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\nhttps://docs.liquibase.com/workflows/liquibase-pro/mysqlgrants.html\n";
                    }
                    if (nameSpecificWarning != null) {
                        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + nameSpecificWarning);
                        Scope.getCurrentScope().getLog(getClass()).warning(nameSpecificWarning);
                    }
                } else {
                    // Removes DEFINER from Create Procedure
                    body = body.replaceAll("CREATE DEFINER=(.*) PROCEDURE ", "CREATE PROCEDURE ");
                }

                // Removes one trailing line break, either \n or \r\n, and then appends a single
                // \n.
                newBody.append(body.replaceFirst("\\r?\\n$", "")).append("\n");
            }
        }

        // gets rid of \r (and hopefully leading and trailing whitespace!)
        String text = newBody.toString()
                .replaceAll("\r\n", "\n").replaceAll("\r", "\n");

        // Trimming removes leading and trailing whitespace, so an empty result stays an empty
        // string rather than null.
        text = StringUtil.trimToEmpty(text);

        newBody = new StringBuilder(StringUtil.trimToEmpty(text));
        // Validity is left null because this path reads no status column.
        StoredProcedure returnProc = createReturnObject().setSchema(example.getSchema());
        returnProc.setName(procName).setValid(null).setBody(newBody.toString());
        return returnProc;
    }

    /**
     * Expects one row per parameter. The name and STATUS come from the first row, each row with a
     * PARAMETER_NAME adds "MODE name TYPE(size)" to a comma-separated list, and only the first
     * row's OBJECT_BODY is kept.
     */
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject2(Database database,
            StoredDatabaseLogic<?> example) throws DatabaseException {
        String querySql = getSnapshotObjectSql(example, database);
        List<Map<String, ?>> rows = castToListOfMaps(Scope.getCurrentScope()
                .getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement(querySql)));

        StringBuilder newBody = new StringBuilder();
        StringBuilder newParams = new StringBuilder();

        String procName = null;
        Boolean isValid = null;

        for (Map<String, ?> row : rows) {
            if (procName == null) {
                procName = (String) row.get("OBJECT_NAME");
            }
            if (isValid == null) {
                // True only when the first row's STATUS equals VALID; a null STATUS gives false.
                isValid = "VALID".equals(row.get("STATUS"));
            }

            String type = (String) row.get("DATA_TYPE");
            String param_mode = (String) row.get("PARAMETER_MODE");
            String param_name = (String) row.get("PARAMETER_NAME");
            // A row without a parameter name, as for a procedure with no parameters, adds nothing
            // to the list.
            if (param_name != null) {
                if (newParams.length() > 0) {
                    newParams.append(", ");
                }

                if (param_mode != null) {
                    newParams.append(param_mode).append(" ");
                }

                newParams.append(param_name).append(" ");
                newParams.append(type.toUpperCase());

                Object len = row.get("CHAR_LENGTH");
                Number prec = (Number) row.get("NUMERIC_PRECISION");
                Number scale = (Number) row.get("NUMERIC_SCALE");
                // CHAR_LENGTH takes precedence over precision. An IN p_id int row with precision
                // 10 and scale 0 gives "IN p_id INT( 10, 0 )", and a varchar parameter of length
                // 20 gives "VARCHAR( 20 )".
                if (len != null) {
                    newParams.append("( ").append(len).append(" )");
                } else if (prec != null) {
                    newParams.append("( ").append(prec);
                    if (scale != null) {
                        newParams.append(", ").append(scale);
                    }
                    newParams.append(" )");
                }
            }

            if (newBody.length() == 0) {
                String body = (String) row.get("OBJECT_BODY");
                // Uses the same placeholder and warnings as the SHOW CREATE path, but a readable
                // body is kept unchanged, with no DEFINER stripping.
                if (body == null) {
                    body = " [CANNOT READ OBJECT BODY]";
                    String nameSpecificWarning = null;
                    if (database instanceof MariaDBDatabase) {
                        nameSpecificWarning = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.liquibase.com/workflows/liquibase-pro/mariadbgrants.html\n";
                    } else if (database instanceof MySQLDatabase) {
                        nameSpecificWarning = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\nMySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\nhttps://docs.liquibase.com/workflows/liquibase-pro/mysqlgrants.html\n";
                    }
                    if (nameSpecificWarning != null) {
                        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + nameSpecificWarning);
                        Scope.getCurrentScope().getLog(getClass()).warning(nameSpecificWarning);
                    }
                }

                newBody.append(body.replaceFirst("\\r?\\n$", "")).append("\n");
            }
        }
        // gets rid of \r (and hopefully leading and trailing whitespace!)
        String text = newBody.toString()
                .replaceAll("\r\n", "\n").replaceAll("\r", "\n");

        text = StringUtil.trimToEmpty(text);

        newBody = new StringBuilder(StringUtil.trimToEmpty(text));

        // prepend a CREATE PROCEDURE header with the parameter list
        String procParams = " ( " + newParams.toString() + " )";
        // With parameters "IN a INT" the header is "CREATE PROCEDURE p ( IN a INT )"; with none it
        // is "CREATE PROCEDURE p (  )". Either way a blank line separates it from the body.
        newBody.insert(0, "CREATE PROCEDURE " + procName + procParams + "\n\n");

        StoredProcedure returnProc = createReturnObject().setSchema(example.getSchema());
        // Unlike the SHOW CREATE path, validity here comes from the STATUS column.
        returnProc.setName(procName).setValid(isValid).setBody(newBody.toString());
        return returnProc;
    }
}
