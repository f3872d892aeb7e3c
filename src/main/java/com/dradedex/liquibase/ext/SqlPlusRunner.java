/*
 * Runs a change set's SQL through the Oracle sqlplus command-line client as a shell command, and
 * turns errors that sqlplus records in an error-logging table into a Liquibase failure.
 * executeCommand first prepares that table. createFinalCommandArray then loads settings and writes
 * a temporary script that turns on ERRORLOGGING and spools to a temporary file. It also builds the
 * argument list, which ends with the connect string and the @script. The processResult hook
 * queries the table for rows tagged with this instance's UUID, throws if any exist, and tries to
 * drop the table in a finally block. Paths, keepTempFile and args are filled while the command is
 * built and are read afterwards, so that step must come before result and spool handling.
 */
package com.dradedex.liquibase.ext;

import com.dradedex.liquibase.ext.appdba.sqlplus.change.exception.DradedexSpErrorLogException;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.logging.Logger;
import liquibase.resource.InputStreamList;
import liquibase.resource.ResourceAccessor;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.statement.core.RawSqlStatement;
import liquibase.util.StringUtil;
import liquibase.util.file.FilenameUtils;

/**
 * Marked skip for Liquibase's service discovery, so instances come from explicit construction such
 * as the three-argument constructor.
 */
@LiquibaseService(skip = true)
public class SqlPlusRunner extends ExecuteShellCommandChange {
    /**
     * Gives the temp file names, the end delimiter and the heading of the error message.
     */
    private ChangeSet changeSet;
    /**
     * Statements copied into the run script; when null or empty no script or spool file is created
     * and no @ argument is added.
     */
    private Sql[] sqlStrings;
    /**
     * Generated .sql script; stays null until writeSqlStrings creates it.
     */
    private File outFile = null;
    /**
     * Spool target named in the script; null means there is no spool output to copy into the log.
     */
    private String spoolFilePath = null;
    /**
     * Null means not yet resolved. An explicit Liquibase setting fills it first and a conf file
     * value overrides that. createFinalCommandArray falls back to the TEMP_KEEP value when both
     * are absent.
     */
    private Boolean keepTempFile;
    /**
     * Extra sqlplus arguments split on spaces, placed before -L and the connect string.
     */
    private List<String> args = new ArrayList<>();
    private static final String DRADEDEX_SPERRORLOG = "DRADEDEX_SPERRORLOG";
    private String errorLoggingIdentifier;

    public SqlPlusRunner() {
    }

    public SqlPlusRunner(ChangeSet changeSet, Sql[] sqlStrings, ResourceAccessor resourceAccessor) {
        this.changeSet = changeSet;
        this.sqlStrings = sqlStrings;
        this.setResourceAccessor(resourceAccessor);
        // Default timeout, replaced when loadSqlplusProperties finds a configured or file-supplied
        // timeout.
        this.setTimeout("1800");
        // There is one identifier per runner instance. It ties the ERRORLOGGING rows in the script
        // to the query in processResultFromDradedexSpErrorLog.
        errorLoggingIdentifier = UUID.randomUUID().toString();

    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        // Settings load first because they set the executable and timeout that the superclass
        // command is built from.
        loadSqlplusProperties();
        List<String> returnList = super.createFinalCommandArray(database);
        try {
            // Creates the script and spool files whose paths are used for cleanup and the @
            // argument below.
            writeSqlStrings(database);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        if (keepTempFile == null) {
            keepTempFile = SqlplusConfiguration.TEMP_KEEP.getCurrentValue();
        }

        // deleteOnExit removes the files only when the JVM exits, since sqlplus still has to run
        // the script and the spool is read after the run.
        if (!keepTempFile) {
            if (outFile != null) {
                outFile.deleteOnExit();
            }
            if (spoolFilePath != null) {
                new File(spoolFilePath).deleteOnExit();
            }
        }

        // For example args "-S -M" give [executable..., -S, -M, -L, scott/"tiger"@//h:1521/xe,
        // @/tmp/x.sql].
        if (args.size() > 0) {
            returnList.addAll(Collections.unmodifiableList(args));
        }

        // -L makes sqlplus try to log on once instead of prompting again; it is added only when
        // the user arguments lack it, so it is never doubled.
        if (!returnList.contains("-L")) {
            returnList.add("-L");
        }

        returnList.add(buildConnectionString(database));

        // Without a script the command carries only the connection, so sqlplus gets nothing to
        // run.
        if (outFile != null) {
            returnList.add("@" + outFile.getAbsolutePath());
        }

        // log command, masking password
        String masked = StringUtil.join(returnList, " ").replaceAll("(.*) (.*)/\"(.*)\"@(.)", "$1 $2/******@$4");
        Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS command:\n" + masked);

        return returnList;
    }

    @Override
    protected void processResult(int returnCode, String stdout, String stderr, Database database) {
        try {
            List<?> logResult = processResultFromDradedexSpErrorLog(returnCode, database);
            StringBuilder result = new StringBuilder();
            // Null means the query itself failed and was only warned about, so control falls
            // through to the normal return-code handling.
            if (logResult != null && !logResult.isEmpty()) {
                result.append("Error executing change set '").append(changeSet.toString()).append("'\n");
                for (Object entry : logResult) {
                    result.append(entry.toString() + "\n");
                }
                throw new DradedexSpErrorLogException(result.toString());
            }
            // Reached only when no error rows were found; the superclass then judges the return
            // code and output.
            super.processResult(returnCode, stdout, stderr, database);
        } finally {
            // Runs even when the error exception is thrown, so the table is removed after each
            // result check.
            dropDradedexSpErrorLog(database);
        }
    }

    @Override
    public void executeCommand(Database database) throws Exception {
        createDradedexSpErrorLogIfNeeded(database);
        finalCommandArray = createFinalCommandArray(database);
        try {
            try {
                super.executeCommand(database);
            } catch (Exception e) {
                // on timeout, wait and then check the error log
                if (e instanceof TimeoutException) {
                    // Waits 10 seconds and then checks the error log. If rows exist,
                    // DradedexSpErrorLogException replaces the timeout; otherwise the timeout is
                    // rethrown wrapped.
                    Thread.sleep(10000L);
                    processResult(0, null, null, database);
                }
                // Each failure from the run, timeout or not, leaves this block wrapped in a plain
                // Exception.
                throw new Exception(e);
            }
        } catch (Throwable e) {
            if (spoolFilePath != null) {
                captureSpoolOutputInLog();
            }

            // The script path is logged only when the files are kept; otherwise they are scheduled
            // for deletion at JVM exit.
            if (outFile != null && outFile.exists() && keepTempFile != null && keepTempFile) {
                Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS run script can be located at: " + outFile.getAbsolutePath());
            }
            throw e;
        }

        // Success path: the same spool capture and script notice as the failure path.
        if (spoolFilePath != null) {
            captureSpoolOutputInLog();
        }

        if (outFile != null && outFile.exists() && keepTempFile != null && keepTempFile) {
            Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS run script can be located at: " + outFile.getAbsolutePath());
        }
    }

    private void dropDradedexSpErrorLog(Database database) {
        // The table lives in the schema returned by getLiquibaseCatalogName, the same one used
        // when creating, querying and clearing it.
        String schemaName = database.getLiquibaseCatalogName();
        final Executor executor = new JdbcExecutor();
        executor.setDatabase(database);
        try {
            final String sql = String.format("DROP TABLE %s.%s", schemaName, DRADEDEX_SPERRORLOG);
            executor.execute(new RawSqlStatement(sql));
        } catch (DatabaseException e) {
            // A failed drop leaves the table in place. createDradedexSpErrorLogIfNeeded clears its
            // rows before the next run.
            Scope.getCurrentScope().getLog(getClass()).warning(String
                    .format("Unable to drop table: %s.%s  No action is required." +
                                    "To prevent this message in the future ensure that the user has the DROP TABLE " +
                                    "privilege. ",
                            schemaName,
                            DRADEDEX_SPERRORLOG));
        }
    }

    /**
     * Returns one formatted string per error row for this run, or null when the query fails.
     */
    private List<?> processResultFromDradedexSpErrorLog(int returnCode, Database database) {
        String schemaName = database.getLiquibaseCatalogName();
        final Executor executor = new JdbcExecutor();
        executor.setDatabase(database);
        List<?> logResult = null;
        try {
            // Each row becomes text like "Query: drop table x>>> Has an error: <message>",
            // combining the STATEMENT and MESSAGE columns that sqlplus error logging fills.
            final String sql = String.format("select CONCAT(CONCAT('Query: ', STATEMENT), CONCAT('>>> Has an error: ',"
                            + " MESSAGE)) as ERROR_MESSAGE from %s.%s WHERE IDENTIFIER='" + errorLoggingIdentifier + "'",
                    schemaName,
                    DRADEDEX_SPERRORLOG);
            logResult = executor.queryForList(new RawSqlStatement(sql), String.class);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).warning(String
                    .format("Unable to query table: %s.%s  No action is required." +
                                    "To prevent this message in the future ensure that the user has the correct " +
                                    "privileges. ",
                            schemaName,
                            DRADEDEX_SPERRORLOG));
        }
        return logResult;
    }

    /**
     * Resolves the executable, timeout, keep-temp flag and extra arguments. Liquibase
     * configuration values come first, and keys in liquibase.sqlplus.conf override them.
     */
    private void loadSqlplusProperties() {

        final String osName = StringUtil.trimToEmpty(System.getProperties().getProperty("os.name")).toLowerCase();
        // Windows needs the .exe name; elsewhere plain sqlplus is used unless a path is configured
        // below.
        if (osName.startsWith("windows")) {
            this.setExecutable("sqlplus.exe");
        } else {
            this.setExecutable("sqlplus");
        }

        File executionPath = null;
        Properties props = new Properties();

        String pathValue = SqlplusConfiguration.PATH.getCurrentValue();
        if (pathValue != null) {
            executionPath = new File(pathValue);
        }

        Integer timeoutValue = SqlplusConfiguration.TIMEOUT.getCurrentValue();
        String argsValue = SqlplusConfiguration.ARGS.getCurrentValue();

        // Set only when explicitly configured, leaving null for createFinalCommandArray to fill
        // from the default.
        if (!SqlplusConfiguration.TEMP_KEEP.getCurrentConfiguredValue().wasDefaultValueUsed()) {
            keepTempFile = SqlplusConfiguration.TEMP_KEEP.getCurrentValue();
        }

        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        InputStream inputStream = null;
        // Looks the conf file up through the scope's resource accessor; when several match, only
        // the first stream and URI are used.
        try (InputStreamList streams = resourceAccessor.openStreams(null, "liquibase.sqlplus.conf")) {
            if ((streams == null) || (streams.size() == 0)) {
                Scope.getCurrentScope().getLog(getClass()).info("No configuration file named 'liquibase.sqlplus.conf' found.");
            } else {
                URI location = streams.getURIs().get(0);
                String path = location.getRawPath();
                Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS configuration file located at '" + path + "'.");
                inputStream = streams.iterator().next();

                props.load(inputStream);

                if (props.containsKey("liquibase.sqlplus.path")) {
                    executionPath = new File(props.getProperty("liquibase.sqlplus.path"));
                }

                if (props.containsKey("liquibase.sqlplus.timeout")) {
                    try {
                        timeoutValue = Integer.parseInt(props.getProperty("liquibase.sqlplus.timeout"));
                    } catch (Exception e) {
                        throw new UnexpectedLiquibaseException("Invalid value '" + props.getProperty("liquibase.sqlplus.timeout") + "' for " +
                                "property 'liquibase.sqlplus.timeout'. Must be a valid integer.  Learn more at " +
                                "https://docs.liquibase.com");
                    }
                }

                if (props.containsKey("liquibase.sqlplus.keep.temp")) {
                    String value;
                    // The check ignores case, so "TRUE" passes while "yes" throws. An empty or
                    // null value skips the check, and Boolean.valueOf then yields false.
                    if (((value = props.getProperty("liquibase.sqlplus.keep.temp")) != null) && !value.isEmpty()) {
                        value = value.toLowerCase();
                        if (!value.equals("true") && !value.equals("false")) {
                            throw new UnexpectedLiquibaseException("Invalid value '" + value + "' for " +
                                    "property 'liquibase.sqlplus.keep.temp'. Must be 'true' or 'false'.  Learn more at https://docs.liquibase.com");
                        }
                    }
                    keepTempFile = Boolean.valueOf(value);
                }

                if (props.containsKey("liquibase.sqlplus.args")) {
                    argsValue = props.getProperty("liquibase.sqlplus.args");
                }
            }
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // empty
            }
        }

        // A given path must exist and be executable. Its canonical form then replaces the bare
        // executable name chosen above.
        if (executionPath != null) {
            if (!executionPath.exists()) {
                throw new UnexpectedLiquibaseException("The executable for the native executor 'sqlplus' cannot be "
                        + "found at path '" + executionPath.getAbsolutePath() + "' as specified in the " +
                        "liquibase.sqlplus.conf file.\nPlease specify the correct path for the 'sqlplus' executable, "
                        + "or modify your PATH so that it can be located.  Learn more at http://docs.liquibase.com"
                        + ".");
            } else if (!executionPath.canExecute()) {
                throw new UnexpectedLiquibaseException("The 'sqlplus' executable in the liquibase.sqlplus.conf file " +
                        "at " + executionPath.getAbsolutePath() + " cannot be executed");
            } else {
                try {
                    this.setExecutable(executionPath.getCanonicalPath());
                    Scope.getCurrentScope().getLog(getClass()).info("Using the 'sqlplus' executable located at:  " +
                            "'" + executionPath.getCanonicalPath() + "'");
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            }
        }

        // Validated before use, so 0 or negatives other than -1 stop the run here.
        if (timeoutValue != null) {
            validateTimeout(timeoutValue);
            this.setTimeout(String.valueOf(timeoutValue));
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a timeout of " +
                    "'" + timeoutValue + "'");
        }

        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing 'sqlplus' with a keep temp file value of '" + keepTempFile + "'");
        }

        if (argsValue != null) {
            final String trimmedArgs = argsValue.trim();
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlplus' with a extra arguments of '" +
                    trimmedArgs + "'");
            // For example "-S -M" becomes ["-S", "-M"].
            this.args = StringUtil.splitAndTrim(trimmedArgs, " ");
        }
    }

    /**
     * Null and -1 pass, and positive values pass. Zero gets its own message. Other negatives such
     * as -5 fail with "Invalid timeout value of '-5'".
     */
    private void validateTimeout(Integer timeout) {
        if (timeout == null) {
            return;
        } else if (timeout.equals(-1)) {
            return;
        } else if (timeout.equals(0)) {
            throw new UnexpectedLiquibaseException("Invalid timeout value of 0");
        } else if (timeout <= 0) {
            throw new UnexpectedLiquibaseException("Invalid timeout value of " + "'" + timeout + "'");
        }
    }

    private void writeSqlStrings(Database database) throws IOException {
        if ((sqlStrings == null) || (sqlStrings.length == 0)) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());
        log.info("Creating the SQL run script");

        try {
            // createTempFile appends a unique part and the suffix to this sanitized id-author
            // prefix, so repeated runs of one change set get distinct files.
            final String tempFileName =
                    FilenameUtils.sanitizeFileName("liquibase-spool-" + changeSet.getId() + "-" +
                            changeSet.getAuthor() + "-");
            log.info("Creating temporary spool file for '" + tempFileName + "'");

            File outputSpoolFile = File.createTempFile(tempFileName, ".spool");
            spoolFilePath = outputSpoolFile.getAbsolutePath();
        } catch (IOException ioexception) {
            throw new UnexpectedLiquibaseException(ioexception);
        }

        try {
            final String tempFileName =
                    FilenameUtils.sanitizeFileName("liquibase-sqlplus-" + changeSet.getId() + "-" +
                            changeSet.getAuthor() + "-");
            log.info("Creating temporary file for '" + tempFileName + "'");

            outFile = File.createTempFile(tempFileName, ".sql");
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        // If any statement starts with "whenever" (any case, no leading whitespace), error
        // handling is left to the user. Otherwise the script adds WHENEVER SQLERROR EXIT FAILURE,
        // so the first SQL error ends sqlplus with a failure status.
        boolean wheneverExit = true;

        for (Sql sql : sqlStrings) {
            if (sql.toSql().toLowerCase().startsWith("whenever")) {
                wheneverExit = false;
                break;
            }
        }

        String schemaName = database.getLiquibaseCatalogName();

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outFile.getAbsolutePath()))) {
            // ECHO ON puts each statement into the spooled log. DEFINE OFF stops sqlplus from
            // treating & in the SQL as a substitution variable.
            writer.write("SET ECHO ON\n");
            writer.write("SET DEFINE OFF\n");
            // The run's UUID tags every error row this script writes.
            // processResultFromDradedexSpErrorLog filters on the same identifier, so rows from
            // other runs sharing the table are not reported.
            writer.write(String.format("SET ERRORLOGGING ON TABLE %s.%s TRUNCATE IDENTIFIER '%s' \n",
                    schemaName, DRADEDEX_SPERRORLOG, errorLoggingIdentifier));
            if (wheneverExit) {
                writer.write("WHENEVER SQLERROR EXIT FAILURE;\n");
            }
            // The script spools to this path, and captureSpoolOutputInLog later reads it back into
            // the Liquibase log.
            // Quoted, so a path with spaces stays one file name.
            writer.write("SPOOL \"" + spoolFilePath + "\"\n");
            // SQLBLANKLINES ON lets statements contain blank lines without sqlplus ending them
            // early.
            writer.write("SET SQLBLANKLINES ON\n\n");

            // Warns at most once when any line contains "spool ", since a user SPOOL redirects
            // output away from the file that is copied into the log.
            boolean spoolWarning = false;

            for (Sql sql : sqlStrings) {
                for (String part : sql.toSql().split("\n")) {
                    if (!spoolWarning && part.toLowerCase().contains("spool ")) {
                        log.warning("SPOOL statements were detected in your script for change set " + changeSet.getId() + "::" + changeSet.getAuthor() + ".\nThis may prevent sqlplus spool output from being included in the Liquibase logs");
                        spoolWarning = true;
                    }
                }
            }

            for (Sql sql : sqlStrings) {
                // Carriage returns are stripped, so CRLF sources reach sqlplus with plain LF line
                // ends.
                String source = sql.toSql().replace("\r", "");
                writer.write(source + "\n");
            }

            String endDelimiter = getEndDelimiter();

            // With the slash-on-its-own-line delimiter, a trailing "/" line makes sqlplus run the
            // block still in its buffer.
            if ((endDelimiter != null) && endDelimiter.equals("\n/$")) {
                writer.write("/\n");
            }

            // EXIT ends sqlplus after the script, so it does not wait for further input.
            writer.write("EXIT;\n");
        }
    }

    /**
     * Returns the first non-null end delimiter among the change set's SQL changes, or null when
     * there is none.
     */
    private String getEndDelimiter() {
        String endDelimiter = null;

        for (Change change : changeSet.getChanges()) {
            if (!(change instanceof AbstractSQLChange)) {
                continue;
            }

            endDelimiter = ((AbstractSQLChange) change).getEndDelimiter();
            if (endDelimiter != null) {
                break;
            }
        }

        return endDelimiter;
    }

    private void createDradedexSpErrorLogIfNeeded(Database database) {
        String schemaName = database.getLiquibaseCatalogName();
        final Executor executor = new JdbcExecutor();
        executor.setDatabase(database);
        List<String> logResult = null;

        try {
            final String sql = String.format("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='%s' AND TABLE_NAME='%s'",
                    schemaName, DRADEDEX_SPERRORLOG);
            logResult = executor.queryForList(new RawSqlStatement(sql), String.class);
        } catch (DatabaseException e) {
            // A failed existence check aborts before sqlplus runs, because errors could not be
            // collected without the table.
            throw new DradedexSpErrorLogException(String
                    .format("Can't check if  table: %s exist due to an error", DRADEDEX_SPERRORLOG), e);
        }

        //delete rows from table
        if (logResult != null && !logResult.isEmpty()) {
            try {
                executor.execute(new RawSqlStatement(String.format("DELETE FROM %s.%s", schemaName,
                        DRADEDEX_SPERRORLOG)));
            } catch (DatabaseException e) {
                Scope.getCurrentScope().getLog(getClass()).warning(String
                        .format("Unable to clear rows from table: %s.%s due to an error. Table is locked or the " +
                                "user has insufficient privileges", schemaName, DRADEDEX_SPERRORLOG));
            }
        }

        //try create table
        try {
            final String sql = String.format("CREATE TABLE %s.%s (username VARCHAR(256), timestamp TIMESTAMP, " +
                    "script VARCHAR(256), identifier VARCHAR(256), message CLOB, statement CLOB)", schemaName,
                    DRADEDEX_SPERRORLOG);
            executor.execute(new RawSqlStatement(sql));
        } catch (DatabaseException e) {
            // The message text only picks which warning to log; either way the run continues.
            if (e.getMessage().contains("insufficient privileges")) {
                Scope.getCurrentScope().getLog(getClass()).warning(String
                        .format("Unable to create table: %s.%s due to an error. Insufficient privileges",
                                schemaName,
                                DRADEDEX_SPERRORLOG));
            } else {
                Scope.getCurrentScope().getLog(getClass()).warning(String
                        .format("Unable to create table: %s.%s due to an error. The table may already exist or you " +
                                        "may not have privileges to create it.",
                                schemaName,
                                DRADEDEX_SPERRORLOG));
            }
        }
    }

    /**
     * Each spool line goes to the log as its own info entry. A missing spool file only logs a
     * warning, so the run result is decided elsewhere.
     */
    private void captureSpoolOutputInLog() throws IOException {
        Logger log = Scope.getCurrentScope().getLog(getClass());

        File spoolFile = new File(spoolFilePath);

        if (!spoolFile.exists()) {
            log.warning("Unable to locate spool output file " + spoolFilePath);
            return;
        }

        log.info("Writing spool output to log");

        try (BufferedReader reader = Files.newBufferedReader(Paths.get(spoolFilePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.info(line);
            }
        }
        log.info("\n");

        log.info("Spool output written to log");
    }

    // build connection string.
    private String buildConnectionString(Database database) {

        if (database == null) {
            return null;
        }

        DatabaseConnection databaseConnection = database.getConnection();
        // The connection must be a ProJdbcConnection, which supplies the username and the password
        // that sqlplus needs.
        ProJdbcConnection proConnection = (ProJdbcConnection) databaseConnection;

        String username = proConnection.getUsername();
        if (username == null) {
            username = databaseConnection.getConnectionUserName();
        }

        String password = proConnection.getPassword();
        if (password == null) {
            throw new UnexpectedLiquibaseException("Password for sqlplus was not set by the calling program, or could not determine password from connection.");
        }

        // Returned in formats like:
        // jdbc:oracle:thin:@localhost:1521:xe  -- alternate
        // jdbc:oracle:thin:@//localhost:1521/xe
        //
        // but... is expected to be passed as:
        // //localhost:1521/xe
        String jdbcUrlString = databaseConnection.getURL();

        Matcher pm = OracleDatabase.PROXY_USER.matcher(jdbcUrlString);
        // When the URL matches OracleDatabase.PROXY_USER, its first group is appended in brackets,
        // e.g. "scott" becomes "scott[app]".
        if (pm.matches()) {
            username = username + "[" + pm.group(1) + "]";
        }

        // param to SQLPlus
        String url = jdbcUrlString.split("jdbc:oracle:(.*)@")[1];

        // build connect string
        return username + "/\"" + password + "\"@" + url;
    }
}
