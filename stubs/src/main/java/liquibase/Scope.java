// Stand-in for the host's Scope: the one scope of this process, with its log, UI, resources and singletons.
package liquibase;

import java.util.HashMap;
import java.util.Map;

import liquibase.logging.Logger;
import liquibase.resource.ResourceAccessor;
import liquibase.ui.UIService;

public class Scope {
    private static final Scope CURRENT = new Scope();
    private final Map<Class<?>, Object> singletons = new HashMap<>();

    /**
     * Returns the one scope of the process. In Liquibase the current scope changes as code enters
     * child scopes.
     */
    public static Scope getCurrentScope() {
        return CURRENT;
    }

    public Logger getLog(Class<?> type) {
        return new Logger(type);
    }

    public UIService getUI() {
        return getSingleton(UIService.class);
    }

    public ResourceAccessor getResourceAccessor() {
        return getSingleton(ResourceAccessor.class);
    }

    public synchronized <T> T getSingleton(Class<T> type) {
        return type.cast(singletons.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
