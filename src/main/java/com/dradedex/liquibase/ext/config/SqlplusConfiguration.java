package com.dradedex.liquibase.ext.config;

import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of the sqlplus runner. The keys are the same as in liquibase.sqlplus.conf, whose
 * values override these.
 */
public class SqlplusConfiguration {
    /**
     * No default: with neither the property nor a conf entry, the path is null.
     */
    public static final ConfigurationDefinition<String> PATH =
            new ConfigurationDefinition<>("liquibase.sqlplus.path", String.class, null);
    /**
     * Null when unset. A value of 0 is refused with "Invalid timeout value of 0".
     */
    public static final ConfigurationDefinition<Integer> TIMEOUT =
            new ConfigurationDefinition<>("liquibase.sqlplus.timeout", Integer.class, null);
    public static final ConfigurationDefinition<String> ARGS =
            new ConfigurationDefinition<>("liquibase.sqlplus.args", String.class, null);
    /**
     * The only setting with a default, which is false.
     */
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP =
            new ConfigurationDefinition<>("liquibase.sqlplus.keep.temp", Boolean.class, false);
}
