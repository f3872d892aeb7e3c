/*
 * Stand-in for Oracle's sqlplus program, which can't be had here; stubs/sqlplus launches it.
 * Arguments: [options] LOGON @script, LOGON being user/"password"@CONNECT (connects to jdbc:oracle:thin:@CONNECT).
 * It runs the script's SET ECHO, SET DEFINE, SET SQLBLANKLINES, SET ERRORLOGGING ON TABLE t [TRUNCATE]
 * IDENTIFIER 'x', WHENEVER SQLERROR EXIT FAILURE|CONTINUE, SPOOL file|OFF and EXIT, and the statements between
 * them, each ended by ';' or by '/' on its own line. Exit code 1 after a failed logon or an error under
 * EXIT FAILURE, else 0.
 */
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlPlus {
    private static final Pattern LOGON = Pattern.compile("([^/]+)/\"?([^\"]*)\"?@(.+)");
    private static final Pattern ERRORLOGGING = Pattern.compile(
            "SET ERRORLOGGING ON TABLE (\\S+)( TRUNCATE)? IDENTIFIER '([^']*)'\\s*", Pattern.CASE_INSENSITIVE);

    private Connection connection;
    private String user;
    private String script;
    private PrintWriter spool;
    private boolean echo;
    private boolean exitOnError;
    private String errorTable;
    private String identifier;

    public static void main(String[] args) throws Exception {
        System.exit(new SqlPlus().run(args));
    }

    private int run(String[] args) throws IOException, SQLException {
        List<String> words = new ArrayList<>();
        for (String arg : args) {
            // Options are dropped unread, while real sqlplus acts on flags such as -S and -L.
            if (!arg.startsWith("-")) {
                words.add(arg);
            }
        }
        Matcher logon = LOGON.matcher(words.isEmpty() ? "" : words.get(0));
        try {
            if (!logon.matches()) {
                throw new SQLException("invalid logon " + (words.isEmpty() ? "" : words.get(0)));
            }
            user = logon.group(1);
            connection = DriverManager.getConnection("jdbc:oracle:thin:@" + logon.group(3), user, logon.group(2));
        } catch (SQLException e) {
            print("ERROR: " + e.getMessage());
            return 1;
        }
        // With no script it ends at once, where real sqlplus would read commands from input.
        if (words.size() < 2) {
            return 0;
        }
        script = words.get(1).substring(1);
        StringBuilder buffer = new StringBuilder();
        for (String line : Files.readAllLines(Path.of(script))) {
            String trimmed = line.trim();
            if (buffer.length() == 0 && trimmed.isEmpty()) {
                continue;
            }
            if (echo) {
                print("SQL> " + line);
            }
            if (buffer.length() == 0 && isCommand(trimmed)) {
                if (!command(trimmed.replaceFirst(";$", ""))) {
                    break;
                }
            } else if (trimmed.equals("/") || trimmed.endsWith(";")) {
                buffer.append(trimmed.equals("/") ? "" : line.substring(0, line.lastIndexOf(';')));
                // A lone '/' after a finished statement runs nothing here, while real sqlplus
                // reruns the buffer.
                if (buffer.length() > 0 && !execute(buffer.toString()) && exitOnError) {
                    close();
                    return 1;
                }
                buffer.setLength(0);
            } else {
                buffer.append(line).append('\n');
            }
        }
        close();
        return 0;
    }

    private static boolean isCommand(String line) {
        return line.matches("(?is)(SET|WHENEVER|SPOOL|EXIT)\\b.*");
    }

    /** Runs one command of the script; false for EXIT. */
    private boolean command(String line) throws IOException, SQLException {
        String upper = line.toUpperCase();
        Matcher errorLogging = ERRORLOGGING.matcher(line);
        // Every EXIT, EXIT FAILURE too, ends with code 0 here, not the code it names.
        if (upper.startsWith("EXIT")) {
            return false;
        } else if (errorLogging.matches()) {
            errorTable = errorLogging.group(1);
            identifier = errorLogging.group(3);
            if (errorLogging.group(2) != null) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("DELETE FROM " + errorTable);
                }
            }
        } else if (upper.matches("SET ECHO (ON|OFF)")) {
            echo = upper.endsWith("ON");
        } else if (upper.matches("WHENEVER SQLERROR (EXIT FAILURE|CONTINUE)")) {
            exitOnError = upper.endsWith("FAILURE");
        } else if (upper.startsWith("SPOOL ")) {
            if (spool != null) {
                spool.close();
            }
            spool = upper.equals("SPOOL OFF") ? null : new PrintWriter(Files.newBufferedWriter(Path.of(line.substring(6).trim().replaceAll("^\"(.*)\"$", "$1"))));
        } else if (!upper.matches("SET (DEFINE|SQLBLANKLINES) \\S+")) {
            print("SP2-0735: unknown command: " + line);
        }
        return true;
    }

    /** Runs one statement and prints its rows or count; false when it fails, after its error log row. */
    private boolean execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet rows = statement.getResultSet()) {
                    int count = 0;
                    for (; rows.next(); count++) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                            row.append(i > 1 ? "\t" : "").append(rows.getString(i));
                        }
                        print(row.toString());
                    }
                    print(count + " rows selected.");
                }
            } else {
                // Real sqlplus words this by statement kind, such as '1 row created.'
                print(Math.max(statement.getUpdateCount(), 0) + " rows processed.");
            }
            return true;
        } catch (SQLException e) {
            print("ERROR: " + e.getMessage());
            if (errorTable != null) {
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + errorTable
                        + " (username, timestamp, script, identifier, message, statement)"
                        + " VALUES (?, CURRENT_TIMESTAMP, ?, ?, ?, ?)")) {
                    insert.setString(1, user);
                    insert.setString(2, script);
                    insert.setString(3, identifier);
                    insert.setString(4, e.getMessage());
                    insert.setString(5, sql);
                    insert.executeUpdate();
                }
            }
            return false;
        }
    }

    private void print(String line) {
        System.out.println(line);
        if (spool != null) {
            spool.println(line);
        }
    }

    private void close() throws SQLException {
        if (spool != null) {
            spool.close();
        }
        connection.close();
    }
}
