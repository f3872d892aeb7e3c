// Stand-in for the host's StoredDatabaseLogic: a named piece of code stored in a schema.
package liquibase.structure.core;

import liquibase.structure.DatabaseObject;

@SuppressWarnings("unchecked")
public abstract class StoredDatabaseLogic<T extends StoredDatabaseLogic<T>> implements DatabaseObject {
    private String name;
    private Schema schema;
    private Boolean valid;
    private String body;

    public String getName() {
        return name;
    }

    public T setName(String name) {
        this.name = name;
        return (T) this;
    }

    public Schema getSchema() {
        return schema;
    }

    public T setSchema(Schema schema) {
        this.schema = schema;
        return (T) this;
    }

    public Boolean isValid() {
        return valid;
    }

    public T setValid(Boolean valid) {
        this.valid = valid;
        return (T) this;
    }

    public String getBody() {
        return body;
    }

    public T setBody(String body) {
        this.body = body;
        return (T) this;
    }
}
