package com.dradedex.liquibase.ext.database.jvm;

import java.sql.Driver;
import java.util.Properties;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * Keeps the user and password the connection was opened with, so that sqlplus can log on as the
 * same user. Registered, so the host opens every connection with it.
 */
public class ProJdbcConnection extends JdbcConnection {
    private String username;
    private String password;

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // Null when the properties lack the key. With no password, sqlplus refuses to run.
        username = driverProperties.getProperty("user");
        password = driverProperties.getProperty("password");
        // Read before opening, so they are set even if the open throws.
        super.open(url, driverObject, driverProperties);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
