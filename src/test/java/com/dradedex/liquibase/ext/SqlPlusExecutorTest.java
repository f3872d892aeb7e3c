/*
 * Starts one H2 TCP server for the whole class and gives each test its own database on it, named
 * in the URL. A test opens a connection through the host and runs SQL files as one change set with
 * update. It then checks the outcome with plain JDBC queries or with the exception thrown.
 * Settings live in system properties and in liquibase.sqlplus.conf in the working directory.
 * clearSettings resets both and points the path at the stub program; each test also calls it
 * first, since as an @AfterEach it would otherwise run only after a test.
 */
package com.dradedex.liquibase.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.sqlplus.change.exception.DradedexSpErrorLogException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** sqlplus runs on an H2 server in Oracle mode, through the "sqlplus" executor the host finds. */
class SqlPlusExecutorTest {
    static Server server;
    static String url;
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server take a free port, read back by getPort. -ifNotExists lets a
        // connection create the database it names, so job, failure and refusals each start empty.
        server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        url = "jdbc:oracle:thin:@//localhost:" + server.getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void clearSettings() throws Exception {
        // The path is set, not cleared, so every later run uses the program at stubs/sqlplus,
        // relative to the working directory.
        System.setProperty("liquibase.sqlplus.path", "stubs/sqlplus");
        System.clearProperty("liquibase.sqlplus.timeout");
        Files.deleteIfExists(Path.of("liquibase.sqlplus.conf"));
    }

    /** Runs the files as one change set, with the log captured; throws what the executor throws. */
    String update(Database database, String... sql) throws Exception {
        String[] files = new String[sql.length];
        for (int i = 0; i < sql.length; i++) {
            // Each text becomes one file, 0.sql, 1.sql and so on, in the test's temporary folder.
            files[i] = Files.writeString(dir.resolve(i + ".sql"), sql[i]).toString();
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The run's log goes to System.err and is captured here. The finally block restores
        // System.err even when update throws.
        System.setErr(new PrintStream(log, true));
        try {
            Host.update(database, "1", "dev", files);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    static String query(Database database, String sql) throws Exception {
        try (Statement statement = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            StringBuilder result = new StringBuilder();
            while (rows.next()) {
                // Only the first column is read, each value followed by ';'. Rows Ann and Bob give
                // "Ann;Bob;", and no rows give "".
                result.append(rows.getString(1)).append(';');
            }
            return result.toString();
        }
    }

    @Test
    void runsAChangeSetOfTwoChanges() throws Exception {
        clearSettings();
        Database database = Host.open(url + "job", "sa", "secret");
        String log = update(database, "CREATE TABLE people (name VARCHAR(20));\nINSERT INTO people VALUES ('Ann');\n",
                "INSERT INTO people VALUES ('Bob');\n");
        assertEquals("Ann;Bob;", query(database, "SELECT name FROM people ORDER BY name"));
        assertTrue(log.contains("SQL> INSERT INTO people VALUES ('Bob');"), log);
        // ALL_TABLES is itself listed as a table owned by PUBLIC, ahead of PEOPLE in name order.
        assertEquals("ALL_TABLES;PEOPLE;", query(database, "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = 'PUBLIC' ORDER BY 1"));
    }

    @Test
    void failsWithTheStatementAndItsError() throws Exception {
        clearSettings();
        Database database = Host.open(url + "failure", "sa", "secret");
        Throwable failure = assertThrows(DatabaseException.class,
                () -> update(database, "CREATE TABLE t (x INT);\nINSERT INTO missing VALUES (1);\nINSERT INTO t VALUES (1);\n"));
        // The executor wraps whatever the run throws in a DatabaseException, so the cause chain is
        // walked down to the error-log exception.
        while (!(failure instanceof DradedexSpErrorLogException)) {
            failure = failure.getCause();
        }
        assertTrue(failure.getMessage().startsWith("Error executing change set '1::dev'\nQuery: INSERT INTO missing VALUES (1)"
                + ">>> Has an error: Table \"MISSING\" not found"), failure.getMessage());
        // Table t exists, since its query would otherwise throw, but it has no row: the insert
        // after the failing statement leaves nothing behind.
        assertEquals("", query(database, "SELECT x FROM t"));
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        clearSettings();
        Database database = Host.open(url + "refusals", "sa", "secret");
        System.setProperty("liquibase.sqlplus.timeout", "0");
        assertEquals("Invalid timeout value of 0", assertThrows(DatabaseException.class, () -> update(database, "")).getMessage());
        clearSettings();
        Files.writeString(Path.of("liquibase.sqlplus.conf"), "liquibase.sqlplus.keep.temp=Maybe\n");
        // The value is read from the conf file, and the error message shows it lower-cased.
        assertTrue(assertThrows(DatabaseException.class, () -> update(database, ""))
                .getMessage().startsWith("Invalid value 'maybe' for property 'liquibase.sqlplus.keep.temp'"));
        clearSettings();
        System.setProperty("liquibase.sqlplus.path", "no/such/sqlplus");
        assertTrue(assertThrows(DatabaseException.class, () -> update(database, ""))
                .getMessage().contains("cannot be found at path"));
        clearSettings();
        assertTrue(assertThrows(DatabaseException.class, () -> update(Host.open(url + "nopassword", "sa", null), ""))
                .getMessage().startsWith("Password for sqlplus was not set"));
    }
}
