// Stand-in for the host's ResourceAccessor: finds a path in the working directory, then on the class path.
package liquibase.resource;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

public class ResourceAccessor {
    /**
     * This stub ignores relativeTo, whereas Liquibase resolves a relative path against it.
     */
    public InputStreamList openStreams(String relativeTo, String path) throws IOException {
        InputStreamList streams = new InputStreamList();
        File file = new File(path);
        if (file.isFile()) {
            streams.add(file.toURI());
        }
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources(path))) {
                streams.add(url.toURI());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return streams;
    }
}
