package com.dradedex.liquibase.ext.storedlogic.function.mysql;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.exception.DatabaseException;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

/**
 * Reads MySQL functions from SHOW CREATE FUNCTION output, which has "FUNCTION" and "CREATE
 * FUNCTION" columns.
 */
public class MySQLFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
            StoredDatabaseLogic<?> example) throws DatabaseException {
        // No values are passed, so the SQL must carry its own. Any mark would be bound as null.
        List<Map<String, ?>> rows = query(database, getSnapshotObjectSql(example, database));

        // SHOW CREATE gives one row. With none, the name is null and the body is "".
        String funcName = null;
        String body = "";
        if (!rows.isEmpty()) {
            // Only the first row is read; any further rows are ignored.
            funcName = (String) rows.get(0).get("FUNCTION");
            // Unless the body is null, the DEFINER clause is cut below: "CREATE DEFINER=`root`@`%`
            // FUNCTION `f`()" becomes "CREATE FUNCTION `f`()". The greedy match runs to the last "
            // FUNCTION " on that line.
            body = (String) rows.get(0).get("CREATE FUNCTION");
            if (body == null) {
                // A null body means the user lacks rights to read it, as for procedures.
                body = "[CANNOT READ OBJECT BODY]";
                String warning = "\nThe current " + (database instanceof MariaDBDatabase ? "MariaDB" : "MySQL")
                        + " user does not have permissions to access Stored Logic object bodies needed for this"
                        + " Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate"
                        + " inaccessible objects.\n";
                // Sent once for each unreadable function, to both the UI and the log.
                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warning);
                Scope.getCurrentScope().getLog(getClass()).warning(warning);
            } else {
                // Removes DEFINER from Create Function
                body = body.replaceAll("CREATE DEFINER=(.*) FUNCTION ", "CREATE FUNCTION ");
            }
        }

        Function returnFunc = createReturnObject().setSchema(example.getSchema());
        // SHOW CREATE gives no status, so validity stays null.
        returnFunc.setName(funcName).setValid(null)
                .setBody(StringUtil.trimToEmpty(body.replaceAll("\r\n", "\n").replaceAll("\r", "\n")));
        return returnFunc;
    }
}
