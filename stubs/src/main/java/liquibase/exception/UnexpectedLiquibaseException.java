// Stand-in for the host's UnexpectedLiquibaseException: an unchecked failure.
package liquibase.exception;

public class UnexpectedLiquibaseException extends RuntimeException {
    public UnexpectedLiquibaseException(String message) {
        super(message);
    }

    public UnexpectedLiquibaseException(Throwable cause) {
        super(cause);
    }
}
