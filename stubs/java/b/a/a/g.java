package b.a.a;

/**
 * Stand-in for the SOAP library's property (shrunk name): a name, a type (b String, c Integer,
 * e Boolean) and a value.
 */
public class g {
    public static final Class b = String.class;
    public static final Class c = Integer.class;
    public static final Class e = Boolean.class;

    public String name;
    public Class type = b;
    public Object value;

    /** name */
    public void a(String name) {
        this.name = name;
    }

    /** type */
    public void a(Class type) {
        this.type = type;
    }

    /** value */
    public void a(Object value) {
        this.value = value;
    }

    /** value */
    public void b(Object value) {
        this.value = value;
    }
}
