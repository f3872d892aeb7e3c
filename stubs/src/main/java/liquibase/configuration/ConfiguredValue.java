// Stand-in for the host's ConfiguredValue: tells whether a setting fell back to its default.
package liquibase.configuration;

public class ConfiguredValue<T> {
    private final boolean defaultValueUsed;

    ConfiguredValue(boolean defaultValueUsed) {
        this.defaultValueUsed = defaultValueUsed;
    }

    public boolean wasDefaultValueUsed() {
        return defaultValueUsed;
    }
}
