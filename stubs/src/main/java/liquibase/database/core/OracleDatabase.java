// Stand-in for the host's OracleDatabase: Oracle.
package liquibase.database.core;

import java.util.regex.Pattern;

import liquibase.database.Database;

public class OracleDatabase extends Database {
    /** A URL that names a proxy's target user in brackets, e.g. jdbc:oracle:thin:[TARGET]@//host:1521/xe. */
    public static final Pattern PROXY_USER = Pattern.compile("jdbc:oracle:\\w+:\\[(\\w+)\\]@.*");
}
