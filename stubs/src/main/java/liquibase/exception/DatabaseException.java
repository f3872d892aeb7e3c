// Stand-in for the host's DatabaseException: a database call failed.
package liquibase.exception;

public class DatabaseException extends Exception {
    public DatabaseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
