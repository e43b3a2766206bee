/*
 * Holds one response header as a name and value pair; a header with several values becomes several
 * instances.
 */
package net.jalvovia.client;

public class HttpHeader {
    private String name;
    private String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
