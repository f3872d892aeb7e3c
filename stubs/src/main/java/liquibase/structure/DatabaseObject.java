// Stand-in for the host's DatabaseObject: anything a snapshot holds.
package liquibase.structure;

public interface DatabaseObject {
}
