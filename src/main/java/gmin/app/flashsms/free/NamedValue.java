package gmin.app.flashsms.free;

public class NamedValue {
    public String name;
    public int size;

    public NamedValue(String name, int size) {
        this.name = name;
        this.size = size;
    }
}
