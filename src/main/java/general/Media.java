/*
 * Takes the extension from the last path segment only.
 */
package general;

public class Media {

    /**
     * The text after the last dot of the file name, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Only the file name is searched, so "a.b/c" gives "" and "x.tar.gz" gives "gz".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
