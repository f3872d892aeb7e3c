// Stand-in for the host's FilenameUtils: makes a string safe to use in a file name.
package liquibase.util.file;

public class FilenameUtils {
    public static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
