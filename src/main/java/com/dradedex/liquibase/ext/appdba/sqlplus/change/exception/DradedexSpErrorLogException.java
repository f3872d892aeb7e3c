package com.dradedex.liquibase.ext.appdba.sqlplus.change.exception;

/**
 * Fails a sqlplus run whose DRADEDEX_SPERRORLOG rows name failed statements, or whose error log
 * could not be checked.
 */
public class DradedexSpErrorLogException extends RuntimeException {
    /**
     * Unchecked; the executor wraps it in a DatabaseException, so callers find it down the cause
     * chain.
     */
    public DradedexSpErrorLogException(String message) {
        super(message);
    }

    public DradedexSpErrorLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
