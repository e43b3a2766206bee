package b.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SOAP library's object (shrunk name): an element's namespace and name with its
 * child properties.
 */
public class h {
    public final String namespace;
    public final String name;
    public final List<g> properties = new ArrayList<g>();

    public h(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** adds a property */
    public h a(g property) {
        properties.add(property);
        return this;
    }

    /** the result text: the first property's value */
    public String e() {
        return properties.isEmpty() || properties.get(0).value == null ? null : properties.get(0).value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (g p : properties)
            sb.append(p.name).append('=').append(p.value).append("; ");
        return sb.append('}').toString();
    }
}
