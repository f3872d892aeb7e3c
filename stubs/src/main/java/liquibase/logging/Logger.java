// Stand-in for the host's Logger: writes each message to standard error.
package liquibase.logging;

public class Logger {
    private final String name;

    public Logger(Class<?> type) {
        this.name = type.getSimpleName();
    }

    public void info(String message) {
        System.err.println("INFO [" + name + "] " + message);
    }

    public void warning(String message) {
        System.err.println("WARNING [" + name + "] " + message);
    }
}
