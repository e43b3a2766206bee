/*
 * An IOException that also records the HTTP status code it reports.
 */
package net.jalvovia.client;

import java.io.IOException;

public class HttpStatusException extends IOException {

    private int code;

    public HttpStatusException(String msg, int code) {
        super(msg);
        this.code = code;
    }
}
