package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A function stored in a schema.
 */
public class Function extends StoredDatabaseLogic<Function> {
}
