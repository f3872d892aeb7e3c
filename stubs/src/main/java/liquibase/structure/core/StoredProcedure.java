// Stand-in for the host's StoredProcedure.
package liquibase.structure.core;

public class StoredProcedure extends StoredDatabaseLogic<StoredProcedure> {
}
