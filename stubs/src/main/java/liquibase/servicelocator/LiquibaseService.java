// Stand-in for the host's LiquibaseService annotation: skip keeps a class out of the host's registry.
package liquibase.servicelocator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LiquibaseService {
    boolean skip() default false;
}
