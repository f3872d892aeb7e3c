// Stand-in for the host's ExecutorService: "jdbc", or the registered Executor of the name asked for.
package liquibase.executor;

import java.util.ServiceLoader;

import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.jvm.JdbcExecutor;

public class ExecutorService {
    public Executor getExecutor(String name, Database database) {
        // Each call builds a fresh executor, while the host's service keeps one per name and
        // database.
        Executor executor = "jdbc".equals(name) ? new JdbcExecutor() : ServiceLoader.load(Executor.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(registered -> name.equals(registered.getName()))
                .findFirst()
                .orElseThrow(() -> new UnexpectedLiquibaseException("No executor named '" + name + "' is registered"));
        executor.setDatabase(database);
        return executor;
    }
}
