/*
 * Needs MariaDB and PostgreSQL on localhost, each with a test database and the users written here.
 * Before the tests it creates snap_ procedures and functions on both servers, and on MariaDB a
 * user that may only execute them. Each test snapshots one type through the host and keeps only
 * the snap_ objects, sorted by name, so whatever else the schemas hold does not change the
 * results.
 */
package com.dradedex.liquibase.ext.storedlogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Procedure and function snapshots on the machine's MariaDB and PostgreSQL, through the generators the host finds. */
class StoredLogicSnapshotTest {
    static final String MARIADB = "jdbc:mariadb://localhost:3306/test";
    static final String POSTGRES = "jdbc:postgresql://localhost:5432/test";

    @BeforeAll
    static void createStoredLogic() throws Exception {
        // The MariaDB objects and the snapreader user are dropped and made again, so a rerun
        // starts clean. snapreader gets only EXECUTE: it still sees the routines listed, but SHOW
        // CREATE gives it no body.
        run(Host.open(MARIADB, "root", ""),
                "DROP PROCEDURE IF EXISTS snap_p1", "DROP PROCEDURE IF EXISTS snap_p2",
                "DROP FUNCTION IF EXISTS snap_f1", "DROP FUNCTION IF EXISTS snap_f2",
                "CREATE PROCEDURE snap_p1() BEGIN SELECT 1; END",
                "CREATE PROCEDURE snap_p2(IN x INT) BEGIN SELECT x; END",
                "CREATE FUNCTION snap_f1() RETURNS INT DETERMINISTIC RETURN 1",
                "CREATE FUNCTION snap_f2(x INT) RETURNS INT DETERMINISTIC RETURN x",
                "DROP USER IF EXISTS 'snapreader'@'%'", "CREATE USER 'snapreader'@'%' IDENTIFIED BY 'reader'",
                "GRANT EXECUTE ON test.* TO 'snapreader'@'%'");
        // Postgres objects are replaced rather than dropped. snap_p1 here is a procedure, which
        // the function queries leave out with prokind 'f'.
        run(Host.open(POSTGRES, "postgres", ""),
                "CREATE OR REPLACE FUNCTION snap_f1() RETURNS int LANGUAGE sql AS 'SELECT 1'",
                "CREATE OR REPLACE FUNCTION snap_f2(x int) RETURNS int LANGUAGE sql AS 'SELECT x'",
                "CREATE OR REPLACE PROCEDURE snap_p1() LANGUAGE sql AS 'SELECT 1'");
    }

    static void run(Database database, String... sql) throws Exception {
        try (Statement statement = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }

    /** The test's own objects, by name. */
    static List<StoredDatabaseLogic<?>> snapshot(Database database, Class<? extends DatabaseObject> type) throws Exception {
        // Sorting by name fixes the indexes, so get(1) is snap_p2 or snap_f2.
        return Host.snapshot(database, type).stream().filter(object -> object.getName().startsWith("snap_"))
                .sorted((a, b) -> a.getName().compareTo(b.getName())).collect(Collectors.toList());
    }

    static List<String> names(List<StoredDatabaseLogic<?>> objects) {
        return objects.stream().map(StoredDatabaseLogic::getName).collect(Collectors.toList());
    }

    @Test
    void proceduresOfMariaDbWithoutDefiner() throws Exception {
        List<StoredDatabaseLogic<?>> procedures = snapshot(Host.open(MARIADB, "root", ""), StoredProcedure.class);
        assertEquals(List.of("snap_p1", "snap_p2"), names(procedures));
        // The body comes back with no DEFINER clause and with \n line ends.
        assertEquals("CREATE PROCEDURE `snap_p2`(IN x INT)\nBEGIN SELECT x; END", procedures.get(1).getBody());
    }

    @Test
    void functionsOfMariaDb() throws Exception {
        List<StoredDatabaseLogic<?>> functions = snapshot(Host.open(MARIADB, "root", ""), Function.class);
        assertEquals(List.of("snap_f1", "snap_f2"), names(functions));
        // The function generator rewrites, for example, CREATE DEFINER=`root`@`localhost` FUNCTION
        // `snap_f2` to CREATE FUNCTION `snap_f2`. Only the start of the body is checked.
        assertTrue(functions.get(1).getBody().startsWith("CREATE FUNCTION `snap_f2`(x INT) RETURNS int"));
    }

    @Test
    void bodiesTheUserCannotRead() throws Exception {
        Database database = Host.open(MARIADB, "snapreader", "reader");
        for (Class<? extends DatabaseObject> type : List.of(StoredProcedure.class, Function.class)) {
            List<StoredDatabaseLogic<?>> objects = snapshot(database, type);
            assertEquals(2, objects.size());
            // For both types the objects are still listed, and the body is the placeholder set
            // when the body column comes back null.
            assertEquals("[CANNOT READ OBJECT BODY]", objects.get(0).getBody());
        }
    }

    @Test
    void functionsOfPostgresWithoutProcedures() throws Exception {
        Database database = Host.open(POSTGRES, "postgres", "");
        // No procedure generator is found for Postgres, so its snap_p1 appears in neither
        // snapshot.
        assertNull(Host.generator(StoredProcedure.class, database));
        List<StoredDatabaseLogic<?>> functions = snapshot(database, Function.class);
        assertEquals(List.of("snap_f1", "snap_f2"), names(functions));
        // The body is pg_get_functiondef's text, schema-qualified, trimmed at both ends by the
        // base.
        assertEquals("CREATE OR REPLACE FUNCTION public.snap_f2(x integer)\n RETURNS integer\n LANGUAGE sql\n"
                + "AS $function$SELECT x$function$", functions.get(1).getBody());
        // Valid because the query selects the literal 'VALID' as the status.
        assertTrue(functions.get(1).isValid());
    }
}
