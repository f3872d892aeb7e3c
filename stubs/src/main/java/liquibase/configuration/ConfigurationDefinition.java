// Stand-in for the host's ConfigurationDefinition: the value is the Java system property of its key, else its default.
package liquibase.configuration;

public class ConfigurationDefinition<T> {
    private final String key;
    private final Class<T> type;
    private final T defaultValue;

    public ConfigurationDefinition(String key, Class<T> type, T defaultValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public T getCurrentValue() {
        // Reads only system properties. Liquibase also checks environment variables and other
        // providers.
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        } else if (type == Integer.class) {
            return type.cast(Integer.valueOf(value.trim()));
        } else if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(value.trim()));
        }
        return type.cast(value);
    }

    public ConfiguredValue<T> getCurrentConfiguredValue() {
        return new ConfiguredValue<>(System.getProperty(key) == null);
    }
}
