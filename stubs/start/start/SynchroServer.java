package start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app server's synchro.php: keeps each member's rows in memory and pictures in
 * pictures/MEMBER/,
 * gives new rows (negative ids) their ids, answers what changed since the client's last time,
 * serves the shared download tables from synchro/TABLE.json, and stores and serves pictures.
 * Bodies are Base64 JSON, as the client's DesCipher with no key sends and reads them.
 */
class SynchroServer {
    private final File root;
    private final Map<String, Map<String, Map<Long, JSONObject>>> rows = new HashMap<String, Map<String, Map<Long, JSONObject>>>();
    private long nextId = 1000;

    SynchroServer(File root) {
        this.root = root;
    }

    static String encode(JSONObject json) throws IOException {
        return Base64.getEncoder().encodeToString(json.toString().getBytes("utf-8"));
    }

    static String decode(String text) throws IOException {
        return new String(Base64.getDecoder().decode(text.replace('-', '=')), "utf-8");
    }

    private static JSONObject fail(int code) throws JSONException {
        return new JSONObject().put("success", false).put("errcode", code);
    }

    synchronized JSONObject answer(Map<String, String> form, File upload) throws IOException, JSONException {
        String member = form.get("member");
        if (member == null || member.length() == 0 || member.equals("null"))
            return fail(403);
        long now = System.currentTimeMillis() / 1000;
        File folder = new File(root, "pictures/" + new File(member).getName());
        String action = String.valueOf(form.get("action"));
        if (action.equals("member_upload")) {
            if (upload == null)
                return fail(400);
            folder.mkdirs();
            File saved = new File(folder, upload.getName());
            upload.renameTo(saved);
            return new JSONObject().put("success", true).put("errcode", 0);
        }
        if (action.equals("member_donwload")) {
            File file = new File(folder, new File(String.valueOf(form.get("donwload"))).getName());
            if (!file.isFile())
                return fail(404);
            return new JSONObject().put("success", true).put("errcode", 0)
                    .put("result", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        }
        if (!action.equals("member_synchro"))
            return fail(400);
        if (!rows.containsKey(member))
            rows.put(member, new HashMap<String, Map<Long, JSONObject>>());
        JSONArray request = new JSONArray(decode(form.get("json")));
        JSONArray result = new JSONArray();
        int count = 0;
        for (int i = 0; i < request.length(); i++) {
            JSONObject table = request.getJSONObject(i);
            String name = table.getString("table");
            long lastime = table.optLong("updated");
            JSONArray out = new JSONArray();
            JSONObject answer = new JSONObject().put("table", name).put("updated", now).put("rows", out);
            if (name.equals("_image_table_")) {
                File[] stored = folder.listFiles();
                for (int k = 0; stored != null && k < stored.length; k++)
                    if (stored[k].lastModified() / 1000 > lastime)
                        out.put(stored[k].getName());
            } else if (table.has("rows")) {
                update(member, name, table.getJSONArray("rows"), lastime, now, out);
            } else {
                File shared = new File(root, "synchro/" + new File(name).getName() + ".json");
                if (!shared.isFile()) {
                    answer.put("updated", -1);
                } else if (shared.lastModified() / 1000 > lastime || lastime == 0) {
                    JSONArray all = new JSONArray(new String(Files.readAllBytes(shared.toPath()), "utf-8"));
                    for (int k = 0; k < all.length(); k++)
                        out.put(all.get(k));
                }
            }
            count += out.length();
            result.put(answer);
        }
        return new JSONObject().put("success", true).put("errcode", count).put("result", result);
    }

    /** stores the rows the client sent and answers: new ids, stamps, and other changes since lastime */
    private void update(String member, String name, JSONArray sent, long lastime, long now, JSONArray out) throws JSONException {
        Map<Long, JSONObject> stored = rows.get(member).get(name);
        if (stored == null)
            rows.get(member).put(name, stored = new HashMap<Long, JSONObject>());
        Set<Long> answered = new HashSet<Long>();
        for (int k = 0; k < sent.length(); k++) {
            JSONObject row = sent.getJSONObject(k);
            long id = row.getLong("id");
            if (id < 0) {
                long identity = ++nextId;
                row.put("id", identity);
                for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    Object children = row.get(keys.next());
                    if (children instanceof JSONArray)
                        for (int c = 0; c < ((JSONArray) children).length(); c++)
                            for (java.util.Iterator<String> cols = ((JSONArray) children).getJSONObject(c).keys(); cols.hasNext(); ) {
                                String col = cols.next();
                                JSONObject child = ((JSONArray) children).getJSONObject(c);
                                if (!col.equals("id") && child.optLong(col) == id)
                                    child.put(col, identity);
                            }
                }
                out.put(new JSONObject().put("id", id).put("identity", identity));
                id = identity;
            } else {
                out.put(new JSONObject().put("id", id).put("updated", now));
            }
            row.put("updated", now);
            stored.put(id, row);
            answered.add(id);
        }
        for (Map.Entry<Long, JSONObject> row : stored.entrySet())
            if (!answered.contains(row.getKey()) && row.getValue().getLong("updated") > lastime)
                out.put(new JSONObject(row.getValue().toString()));
    }
}
