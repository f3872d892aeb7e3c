// Stand-in for the host's InputStreamList: the streams opened for one path, with where each came from.
package liquibase.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InputStreamList implements Iterable<InputStream>, AutoCloseable {
    private final List<URI> uris = new ArrayList<>();
    private final List<InputStream> streams = new ArrayList<>();

    void add(URI uri) throws IOException {
        uris.add(uri);
        // Opens the URI's stream here, where the host's add is handed a stream that is already
        // open.
        streams.add(uri.toURL().openStream());
    }

    public List<URI> getURIs() {
        return uris;
    }

    public int size() {
        return streams.size();
    }

    @Override
    public Iterator<InputStream> iterator() {
        return streams.iterator();
    }

    @Override
    public void close() throws IOException {
        for (InputStream stream : streams) {
            stream.close();
        }
    }
}
