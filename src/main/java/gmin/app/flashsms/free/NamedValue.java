/*
 * Mutable pair of a display name and an integer id.
 */
package gmin.app.flashsms.free;

public class NamedValue {
    public String name;
    public int id;

    public NamedValue(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
