/*
 * Couples a string key with either a string value or an arbitrary object. The constructor used
 * decides which one is set; the other getter then returns null.
 */
package general;

public class Pair {

    private String key;
    private String value;
    private Object object;

    public Pair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Pair(String key, Object object) {
        this.key = key;
        this.object = object;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Object getObject() {
        return object;
    }
}
