/*
 * Stand-in for the host program's part that starts the plug-in's jobs, and no more:
 *   snapshot URL USER PASSWORD                  prints the stored procedures and functions of the connection's schema
 *   update URL USER PASSWORD ID AUTHOR FILE...  runs one change set, one SQL change a file, through "sqlplus"
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class Host {
    /** The plug-in's own object type: the stand-in keeps no registry of object types, so it names it. */
    private static final String FUNCTION = "com.dradedex.liquibase.ext.storedlogic.function.Function";

    public static void main(String[] args) throws Exception {
        try {
            Database database = open(args[1], args[2], args[3]);
            if ("snapshot".equals(args[0])) {
                for (Class<? extends DatabaseObject> type : List.of(StoredProcedure.class,
                        Class.forName(FUNCTION).asSubclass(DatabaseObject.class))) {
                    for (StoredDatabaseLogic<?> object : snapshot(database, type)) {
                        System.out.println(type.getSimpleName() + " " + object.getName() + " (valid: "
                                + object.isValid() + ")\n" + object.getBody() + "\n");
                    }
                }
            } else {
                update(database, args[4], args[5], Arrays.copyOfRange(args, 6, args.length));
            }
        } catch (Exception e) {
            System.out.println("FAILED: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Opens the URL with the registered DatabaseConnection; the URL's prefix picks the Database. */
    public static Database open(String url, String user, String password) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        if (password != null) {
            properties.setProperty("password", password);
        }
        DatabaseConnection connection = ServiceLoader.load(DatabaseConnection.class).findFirst().orElseThrow();
        connection.open(url, DriverManager.getDriver(url), properties);
        // Here the URL prefix picks the Database; Liquibase instead asks each Database
        // implementation whether it fits the open connection.
        Database database = url.startsWith("jdbc:oracle:") ? new OracleDatabase()
                : url.startsWith("jdbc:mariadb:") ? new MariaDBDatabase()
                : url.startsWith("jdbc:mysql:") ? new MySQLDatabase()
                : url.startsWith("jdbc:postgresql:") ? new PostgresDatabase() : null;
        if (database == null) {
            throw new IllegalArgumentException("No database for " + url);
        }
        database.setConnection(connection);
        return database;
    }

    /** The registered generator of the highest priority above PRIORITY_NONE for the type, or null. */
    public static SnapshotGenerator generator(Class<? extends DatabaseObject> type, Database database) {
        // Only the top generator answers here; Liquibase chains all generators for the type in
        // priority order.
        return ServiceLoader.load(SnapshotGenerator.class).stream().map(ServiceLoader.Provider::get)
                .filter(generator -> generator.getPriority(type, database) > SnapshotGenerator.PRIORITY_NONE)
                .max(Comparator.comparingInt(generator -> generator.getPriority(type, database)))
                .orElse(null);
    }

    /** Lets the type's generator list the connection's schema, then snapshots each object it listed. */
    public static List<StoredDatabaseLogic<?>> snapshot(Database database, Class<? extends DatabaseObject> type)
            throws Exception {
        List<StoredDatabaseLogic<?>> found = new ArrayList<>();
        SnapshotGenerator generator = generator(type, database);
        if (generator != null) {
            DatabaseSnapshot snapshot = new DatabaseSnapshot(database);
            Schema schema = new Schema(database.getLiquibaseCatalogName(),
                    ((JdbcConnection) database.getConnection()).getUnderlyingConnection().getSchema());
            generator.snapshot(schema, snapshot);
            for (DatabaseObject object : schema.getDatabaseObjects(type)) {
                found.add((StoredDatabaseLogic<?>) generator.snapshot(object, snapshot));
            }
        }
        return found;
    }

    /** One change set ID/AUTHOR with one SQL change a file, each run by the "sqlplus" executor. */
    public static void update(Database database, String id, String author, String... files) throws Exception {
        ChangeSet changeSet = new ChangeSet(id, author);
        for (String file : files) {
            new RawSQLChange(changeSet, Files.readString(Path.of(file)), null);
        }
        for (Change change : changeSet.getChanges()) {
            // Every change goes to "sqlplus" here; Liquibase uses it only for change sets whose
            // runWith names it.
            Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("sqlplus", database).execute(change);
        }
    }
}
