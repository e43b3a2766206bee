package start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (app_url, http://localhost:8080/), on this machine only: serves
 * the files of a folder, answers upgrade.php with a zip it builds from upgrade/NAME, synchro.php
 * through SynchroServer, a SOAP service at soap/calc through SoapService, and takes
 * form posts and uploads, storing uploaded files under uploads/ and answering what it received
 * as JSON.
 */
public class AppServer implements HttpHandler {
    public final File root;
    private final HttpServer server;
    private final SynchroServer synchro;
    private final SoapService soap = new SoapService();

    public AppServer(File root, int port) throws IOException {
        this.root = root;
        synchro = new SynchroServer(root);
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/soap/calc")) {
                soap.handle(ex);
            } else if (path.endsWith("/synchro.php")) {
                byte[] body = read(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> form = new HashMap<String, String>();
                File upload = null;
                if (type != null && type.startsWith("multipart/")) {
                    JSONObject received = receive(type, body);
                    JSONObject fields = received.getJSONObject("fields");
                    for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        form.put(key, fields.getString(key));
                    }
                    if (received.getJSONObject("files").has("upload"))
                        upload = new File(root, "uploads/" + new File(received.getJSONObject("files").getJSONObject("upload").getString("filename")).getName());
                } else {
                    // the client sends its Base64 values as they are, not URL-encoded
                    for (String pair : new String(body, "utf-8").split("&"))
                        if (pair.indexOf('=') > 0)
                            form.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                answer(ex, 200, SynchroServer.encode(synchro.answer(form, upload)).getBytes("utf-8"));
            } else if (path.endsWith("/upgrade.php")) {
                upgrade(ex, form(new String(read(ex.getRequestBody()), "utf-8")));
            } else if (ex.getRequestMethod().equals("POST")) {
                byte[] body = read(ex.getRequestBody());
                answer(ex, 200, receive(ex.getRequestHeaders().getFirst("Content-Type"), body).toString().getBytes("utf-8"));
            } else {
                File file = new File(root, path);
                if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    String type = file.getName().endsWith(".zip") ? "application/zip" : URLConnection.guessContentTypeFromName(file.getName());
                    ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                    answer(ex, 200, Files.readAllBytes(file.toPath()));
                }
                else
                    answer(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            answer(ex, 500, String.valueOf(e).getBytes("utf-8"));
        }
    }

    /** the fields and files of a form post: {"fields": {...}, "files": {name: {filename, size}}} */
    JSONObject receive(String type, byte[] body) throws IOException, JSONException {
        JSONObject fields = new JSONObject(), files = new JSONObject();
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, "ISO-8859-1");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0)
                    continue;
                String headers = part.substring(0, head);
                String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (filename == null) {
                    fields.put(name, new String(value.getBytes("ISO-8859-1"), "utf-8"));
                } else {
                    File saved = new File(root, "uploads/" + new File(filename).getName());
                    saved.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(saved);
                    out.write(value.getBytes("ISO-8859-1"));
                    out.close();
                    files.put(name, new JSONObject().put("filename", filename).put("size", saved.length()));
                }
            }
        } else {
            fields = new JSONObject(form(new String(body, "utf-8")));
        }
        return new JSONObject().put("fields", fields).put("files", files);
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
        }
        return fields;
    }

    /**
     * upgrade.php: the zip of the folder upgrade/UPDATE, when a file in it is newer than the
     * client's lastime, with the headers the client checks; 304 when nothing is newer.
     */
    private void upgrade(HttpExchange ex, Map<String, String> form) throws IOException {
        File folder = new File(root, "upgrade/" + new File(String.valueOf(form.get("update"))).getName());
        List<File> files = new ArrayList<File>();
        collect(folder, files);
        if (files.isEmpty()) {
            answer(ex, 404, new byte[0]);
            return;
        }
        long newest = 0;
        for (File file : files)
            newest = Math.max(newest, file.lastModified() / 1000);
        String lastime = form.get("lastime");
        if (lastime != null && newest <= Long.parseLong(lastime)) {
            answer(ex, 304, new byte[0]);
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        int base = folder.getPath().length() + 1;
        for (File file : files) {
            zip.putNextEntry(new ZipEntry(file.getPath().substring(base)));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        zip.close();
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Project-Name", String.valueOf(form.get("project")));
        ex.getResponseHeaders().set("Project-Update", String.valueOf(form.get("update")));
        ex.getResponseHeaders().set("Last-Updated", "" + newest);
        answer(ex, 200, zipped.toByteArray());
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children != null)
            for (File child : children)
                if (child.isDirectory())
                    collect(child, files);
                else
                    files.add(child);
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0)
            at = headers.indexOf(";" + name + "=\"");
        if (at < 0)
            return null;
        at += name.length() + 3;
        return headers.substring(at, headers.indexOf('"', at));
    }
}
