package com.dradedex.liquibase.ext.storedlogic.function.postgres;

/**
 * Snapshots the functions of EDB's Postgres server. It keeps them in pg_proc as Postgres does, so
 * the Postgres queries serve it as they are.
 */
public class EDBPostgresFunctionSnapshotGenerator extends PostgresFunctionSnapshotGenerator {
}
