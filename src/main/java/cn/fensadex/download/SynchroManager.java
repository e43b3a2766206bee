/*
 * Keeps a local SQLite database in step with a remote synchro endpoint and moves image files to
 * and from that server. The constructor reads a JSON config naming the endpoint, the update-time
 * column and each table's mode, then starts a private looper thread and blocks until its Handler
 * exists; table and image syncs are posted to that Handler. setMember must be called with a
 * nonzero id before anything syncs: it loads per-member sync times and the persisted image queue,
 * then posts a full table sync. syncTables sends pending local rows with last-seen times, and
 * importTables applies the decrypted reply in one transaction per table. Image transfers live in
 * imageTasks, which saveImageFlags mirrors into SharedPreferences so queued work survives a
 * restart.
 */
package cn.fensadex.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import cn.fensadex.landlord.AndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as its own Runnable to host the looper thread, and as a ResultListener so keys reported
 * through onResult are queued as uploads.
 */
public class SynchroManager implements ResultListener, Runnable {
    /**
     * Preference key; a stored value above zero lets image work continue even when networkType is
     * not 1.
     */
    private final String nowifiPicKey = "js_nowifidealpic";
	private SQLiteDatabase database = null;
	/**
	 * Maps table name to its Section parsed from the config; entries with an unrecognised type
	 * never reach this map.
	 */
	private Map tables;
	private URL url = null; // 地址
	/**
	 * Name of a mapping table whose newid is rewritten when the server assigns real ids; null when
	 * the config has no synchro_map.
	 */
	private String synchroMap = null;
	private String synchroInfoTable = null;
	private String updatedField = "updated";
	/**
	 * Token sent as the member form field; null while no member is set.
	 */
	private String member = null;
	/**
	 * Preference key "lastime_<id>" holding the epoch second of the last successful full sync; it
	 * drives both the image-table request and the triggerSync throttle.
	 */
	private String lastimeKey = null;
	/**
	 * Outstanding image uploads and downloads as PendingTask entries; null when no member is set,
	 * which the image paths check before removing entries.
	 */
	private List imageTasks;
	/**
	 * requestId is incremented before each form request; networkType 1 allows image work without
	 * the preference, and 2 turns on the throttle in triggerSync.
	 */
	private int version = 0, requestId = 0, networkType = 0;
	/**
	 * 0 means no member; most public entry points return early on it.
	 */
	private long memberId = 0;
	private boolean paused = false;
	/**
	 * Pending delayed full-table sync, kept so it can be replaced or removed.
	 */
	private Runnable tableRunnable;
	/**
	 * Delayed image retry posted by startImages; null when none has been scheduled.
	 */
	Runnable imageRunnable;
	private DesCipher crypto;
	/**
	 * Bound to the looper of the thread started in the constructor; assigned once under this
	 * object's monitor in run().
	 */
	private Handler handler;
	private SharedPreferences prefs;
	private CountListener listener;

	/**
	 * A missing "tables" array, or a table entry without "table" or "type", throws JSONException;
	 * the constructor returns only after the worker Handler exists.
	 */
	public SynchroManager(SQLiteDatabase sqlite, JSONObject json, Context context) throws UnsupportedEncodingException, MalformedURLException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        // Masking to the low 24 bits keeps the seed between 0 and 16777215, so the int cast can
        // never be negative.
        requestId = (int)(System.currentTimeMillis()&0xFFFFFF);
        database = sqlite;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One cipher instance encrypts every request payload and decrypts every reply body.
        crypto = new DesCipher(null);

		// 同步地址
		if (json.has("server")) {
			String server = json.getString("server");
			if (server.indexOf(":/") < 0) server = "http://" + server + "/synchro.php";
			url = new URL(server);
		} else {
			// The app base URL is joined directly with "synchro.php"; no slash is inserted.
			url = new URL(AndroidApp.getAppUrl() + "synchro.php");
		}

		// 数据版本号
		version = json.optInt("version");
		// 同步信息表
		synchroInfoTable = json.optString("synchro_info", "synchro_info");

		// 更新字段
		if (json.has("updated")) updatedField = json.getString("updated");
		// 同步映射表
		if (json.has("synchro_map")) {
			synchroMap = json.getString("synchro_map");
			// A null column makes deleteRows issue an unconditional DELETE, so mapping rows from
			// earlier runs are gone before any sync starts.
			deleteRows(synchroMap, null, 0); // 清空映射表
		}

		JSONArray array = json.getJSONArray("tables");
		tables = new HashMap(array.length());
		for (int i = 0; i < array.length(); i++) {
			Section table = new Section(this);
			JSONObject items = array.getJSONObject(i);
            // 表名
            table.name = items.getString("table");

			String type = items.getString("type");
			// Mode 1 uploads local rows, 2 downloads incrementally, and 3 wipes and reloads the
			// table; any other type skips the entry so it never enters tables.
			if (type.equals("download")) { table.mode = 2; } // 资料下载
			else if (type.equals("fulldown")) { table.mode = 3; } // 完全下载
			else if (type.equals("update")) { table.mode = 1; } // 资料上传
			else { continue; }

			// 用户字段
			table.memberColumn = items.optString("member", null);
			// 主键字段
			table.primaryKey = items.optString("primary", "id");

			// 多组数据
			if (items.has("many")) {
				JSONArray rows = items.getJSONArray("many");
				// manyNames lets toContentValues leave the embedded child arrays out of the parent
				// row's columns.
				table.manyNames = new ArrayList(rows.length());

				for (int j = 0; j < rows.length(); j++) {
					JSONObject item = rows.getJSONObject(j);
					ItemInfo kind = new ItemInfo(this);
					kind.table = item.getString("table");
					kind.column = item.getString("column");
					kind.orderBy = item.optString("orderby", null);
					table.manyTables.add(kind);
					table.manyNames.add(kind.table);
				}
			}

			// 关联字段
			if (items.has("relate")) {
				JSONArray rows = items.getJSONArray("relate");
				// Maps another table's name to the column in it that stores this table's id; a
				// repeated table name keeps only the last column.
				table.relates = new HashMap(rows.length());

				for (int j = 0; j < rows.length(); j++) {
					JSONObject row = rows.getJSONObject(j);
					String kind = row.getString("column");
					table.relates.put(row.getString("table"), kind);
				}
			}

			// A repeated table name replaces the earlier Section.
			tables.put(table.name, table);
		}

		// The wait below pairs with notifyAll in run(); the loop guards against spurious wakeups,
		// and interruptions are swallowed so construction keeps waiting for the Handler.
		Thread thread = new Thread(this);
		synchronized (this) {
			thread.start();
			// 等待后台线程建好 handler
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Copies every top-level key except those listed in items, or every key when items is null;
	 * non-null values are stored as strings and SQLite column affinity converts them.
	 */
	private ContentValues toContentValues(JSONObject json, List items) throws JSONException {
		ContentValues values = new ContentValues();
		JSONArray array = json.names();
		
		for(int i = 0; i < array.length(); i++) {
			String name = array.getString(i);
			if(items == null || !items.contains(name)) {
				// JSON nulls become SQL NULLs rather than the string "null".
				if (json.isNull(name)) values.putNull(name);
				else values.put(name, json.getString(name));
			}
		}
		return values;
	}

	// 投递数据
	private HttpURLConnection openPost(byte[] bytes, String type) throws IOException, NoSuchAlgorithmException {
		// Both timeouts are 120 seconds; the whole body is written here, and the caller then reads
		// the status and response.
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setReadTimeout(120000);
        con.setConnectTimeout(120000);
		con.setUseCaches(false);
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("Connection", "close");
        con.setRequestProperty("User-Agent", Paths.dataPath);
		con.setDoInput(true);
        con.addRequestProperty("Request-App", "landlord");
        con.addRequestProperty("Request-Id", "" + requestId);
        con.setRequestProperty("Content-Length", "" + bytes.length);

        // Request-Md5 is the hex MD5 of "sample-<requestId>-<bodyLength>", so it changes with both
        // values; for example, requestId 5 with a 120-byte body hashes the text "sample-5-120".
        String s = String.format(Locale.US, "sample-%d-%d", requestId, bytes.length);
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(s.getBytes());
        // Each digest byte becomes two lowercase hex digits, giving 32 characters.
        StringBuilder hex = new StringBuilder(32);
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
        con.addRequestProperty("Request-Md5", hex.toString());

		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", type);

		DataOutputStream stream = new DataOutputStream(con.getOutputStream());
		stream.write(bytes);
		stream.flush();
		stream.close();

		return con;
	}

	/**
	 * Cursor.getType needs API level 11, hence the lint suppression. The method consumes the rest
	 * of the cursor, turning each row into a JSONObject keyed by column name; the caller closes
	 * the cursor.
	 */
	@SuppressLint("NewApi")
	private JSONArray cursorToJson(Cursor cursor) throws JSONException {
		JSONArray list = new JSONArray();
		int count = cursor.getColumnCount();
		String[] columns = new String[count];

		for (int i = 0; i < count; i++) {
			columns[i] = cursor.getColumnName(i);
		}

		while (cursor.moveToNext()) {
			JSONObject item = new JSONObject();

			for (int i = 0; i < count; i++) {
				String column = columns[i];
				int type = cursor.getType(i);

				// NULL becomes JSONObject.NULL so the key is still present in the output object.
				if (type == Cursor.FIELD_TYPE_NULL) {
					item.put(column, JSONObject.NULL);
				} else if (type == Cursor.FIELD_TYPE_INTEGER) {
					item.put(column, cursor.getInt(i));
				} else if (type == Cursor.FIELD_TYPE_FLOAT) {
					item.put(column, cursor.getDouble(i));
				} else {
					item.put(column, cursor.getString(i));
				}
			}

			list.put(item);
		}

		return list;
	}

	// 读取数据表
	private JSONArray queryTableJson(Section table) {
		// Selects rows whose update column is still 0 (importTables later stamps them with a
		// server time), limited to memberId when the table has a member column and ordered by
		// primary key. Each row then gets each child table's matching rows embedded under the
		// child table's name. Returns null on any failure.
		Cursor cursor = null;

		try {
			String where = updatedField + " = 0";
			if (table.memberColumn != null) {
				cursor = database.query(table.name, null, table.memberColumn + " = ? AND " + where, new String[] {"" + memberId}, null, null, table.primaryKey);
			} else {
				cursor = database.query(table.name, null, where, null, null, null, table.primaryKey);
			}

			JSONArray list = cursorToJson(cursor);
			// With no child tables the loop is skipped, so primary keys are never read.
			int count = table.manyTables.isEmpty() ? 0 : list.length();

			for (int i = 0; i < count; i++) {
				JSONObject item = list.getJSONObject(i);
				// The primary key is read with getLong, so a non-numeric key throws and the whole
				// method returns null.
				String[] params = new String[] {"" + item.getLong(table.primaryKey)};

				for (Iterator iterator = table.manyTables.iterator(); iterator.hasNext(); ) {
					ItemInfo many = (ItemInfo) iterator.next();
					// The parent rows are already copied into list, so the old cursor can be
					// closed; the finally block closes whichever child cursor is left.
					cursor.close();
					cursor = database.query(many.table, null, many.column + " = ?", params, null, null, many.orderBy);
					item.put(many.table, cursorToJson(cursor));
				}
			}

			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	// 保存中断标记
	private void saveImageFlags(int flag) {
        // Bit 1 rewrites the upload key set and bit 2 the download key set for the current member,
        // each rebuilt from imageTasks, and 3 writes both; a key queued twice is stored once.
        // commit writes synchronously on the calling thread.
        if (flag == 0) return;
        SharedPreferences.Editor edit = prefs.edit();

		if ((flag & 1) != 0) {
			Set<String> keys = new HashSet<String>();
            for (PendingTask entry : (List<PendingTask>) imageTasks) {
                if (entry.upload) keys.add(entry.key);
            }

			edit.putStringSet("imageUploads_" + memberId, keys);
		}

		if ((flag & 2) != 0) {
			Set<String> keys = new HashSet<String>();
            for (PendingTask entry : (List<PendingTask>) imageTasks) {
                if (!entry.upload) keys.add(entry.key);
            }

			edit.putStringSet("imageDownloads_" + memberId, keys);
		}

		edit.commit();
	}

	// 同步图片
	void syncImage(PendingTask item) throws IOException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, JSONException {
        // Performs one transfer: a multipart upload of a local file, a plain GET when the key
        // starts with "http:", or a server download that returns the file Base64-encoded. A task
        // is removed and the queue persisted only on success; failures leave it queued. If
        // imageTasks became null meanwhile, it returns without touching the queue or reposting.
        System.out.println("synchroImage: " + item.key);

        if (item.upload) { // 上传文件
            // Upload keys are paths relative to Paths.landlordDir.
            File file = new File(Paths.landlordDir, item.key);

            if (file.isFile()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Each delimiter line is "--" plus this boundary, and the boundary itself already
                // begins with "--".
                String boundary = "--" + item.key.hashCode() + System.currentTimeMillis();
                StringBuilder builder = new StringBuilder(512);

                builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"member\"\r\n\r\n").append(member);
                builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n").append(version);
                builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\n").append("member_upload");
                builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"")
                    .append(item.key).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // UTF-8 keeps the bytes of non-ASCII tokens and file names in the part headers.
                stream.write(builder.toString().getBytes("utf-8"));

                FileInputStream ios = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int length = 0;
                // The whole file is buffered in memory because openPost needs the final length for
                // Content-Length and the MD5 header.
                while ((length = ios.read(buffer, 0, 8192)) != -1) {
                    stream.write(buffer, 0, length);
                }
                ios.close();

                stream.write(("\r\n--" + boundary + "--\r\n").getBytes());
                HttpURLConnection connection = openPost(stream.toByteArray(), "multipart/form-data; boundary=" + boundary);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    String buff = AndroidApp.readStream(in, "utf-8");
                    // The reply body is ciphertext and must be decrypted before JSON parsing.
                    JSONObject reply = new JSONObject(crypto.decrypt(buff));
                    in.close();

                    if (reply.getBoolean("success")) {
                        if (imageTasks == null) return;
                        imageTasks.remove(item);
                        saveImageFlags(1);
                    } else {
                        System.out.println("synchroImage errcode: " + reply.getInt("errcode"));
                    }
                } else {
                    System.out.println("synchroImage http status: " + connection.getResponseCode());
                }
            } else {
                // A missing file can never be uploaded, so its task is dropped instead of being
                // retried.
                System.out.println("upload file: " + item.key + " not found");
                imageTasks.remove(item);
                saveImageFlags(1);
            }
        } else if (item.key.startsWith("http:")) {
            // Only keys beginning with "http:" are fetched directly; every other key, including
            // https URLs, goes through the server download action below.
            URL imageUrl = new URL(item.key);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();

            connection.setReadTimeout(120000);
            connection.setConnectTimeout(120000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", Paths.dataPath);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The file is saved under Pictures with the last path segment of the key as its
                // name.
                File file = new File(Paths.landlordDir, "Pictures/" + fileName(item.key));
                AndroidApp.saveStream(connection.getInputStream(), file);
                if (imageTasks == null) return;
                imageTasks.remove(item);
                saveImageFlags(2);
            } else {
                System.out.println("synchroImage http status: " + connection.getResponseCode());
			}
		} else {
            StringBuilder builder = new StringBuilder(96);
            builder.append("member=").append(member);
            builder.append("&version=").append(version);
            builder.append("&action=").append("member_donwload");
            // The pre-increment gives each request a fresh id, and openPost's headers and MD5 use
            // the updated value.
            builder.append("&reqid=").append(++requestId);
            builder.append("&donwload=").append(item.key);
			HttpURLConnection connection = openPost(builder.toString().getBytes("utf-8"), "application/x-www-form-urlencoded");

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                String buff = AndroidApp.readStream(in, "utf-8");
                JSONObject json = new JSONObject(crypto.decrypt(buff));
                in.close();

                if (json.getBoolean("success")) {
                    File file = new File(Paths.landlordDir, "Pictures/" + fileName(item.key));
                    // The file bytes arrive Base64-encoded in the reply's "result" field.
                    byte[] bytes = Base64.decode(json.getString("result"), Base64.NO_WRAP);
                    FileOutputStream ios = new FileOutputStream(file);
                    ios.write(bytes);
                    ios.close();

                    if (imageTasks == null) return;
                    imageTasks.remove(item);
                    saveImageFlags(2);
                } else {
                    System.out.println("synchroImage errcode: " + json.getInt("errcode"));
                }
            } else {
                System.out.println("synchroImage http status: " + connection.getResponseCode());
			}
		}

        // 继续同步图片
        if (this.networkType == 1 || this.prefs.getInt(this.nowifiPicKey, 0) > 0) {
            // Continues only on networkType 1 or when the no-wifi preference is above zero;
            // otherwise the remaining tasks wait for startImages or another trigger.
            handler.post(new TaskRunner(this, null));
        }
    }

	// 删除条目
	private void deleteRows(String table, String column, long value) {
        // With a null column it deletes every row of the table; otherwise it deletes rows whose
        // column equals value, bound as a long.
        StringBuilder builder = new StringBuilder(64);
        builder.append("DELETE FROM ").append(table);
        if (column != null) builder.append(" WHERE ").append(column).append(" = ?");
		SQLiteStatement statement = database.compileStatement(builder.toString());
        if (column != null) statement.bindLong(1, value);
		statement.execute();
		statement.close();
        System.out.println(builder.toString() + " id:" + value);
	}

	// 导入数据表
	private void importTables(JSONArray array) throws JSONException {
		// Unknown table names are ignored, except "_image_table_", which goes to importImages.
		// Each known table runs in its own transaction, so a failure rolls back only that table
		// and restores its in-memory lastime.
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			String title = json.getString("table");
            Section table = (Section) tables.get(title);

			if (table == null) {
				if (title.equals("_image_table_")) importImages(json);
				continue;
			}

			// 处理时间
			int lastime = json.optInt(updatedField);
			// The block's update value is the server time for this table; -1 skips the table, and
			// a missing value reads as 0.
			if (lastime == -1) continue;

            // Saved so the catch block can restore it after a rollback.
            int before = table.lastime;
            try {
			database.beginTransaction();
			JSONArray dataset = json.getJSONArray("rows");
			// This continue still runs the finally block, which ends the transaction without
			// marking it successful, and lastime is not advanced because the assignment comes
			// after it.
			if (lastime > 0 && dataset.length() < 1) continue; // 无记录
            table.lastime = lastime;
			Log.i("synchro", "importTable: " + table.name + " " + dataset.length());

            if (table.mode == 1) { // 单条更新
                for (int index = 0; index < dataset.length(); index++) {
                    JSONObject item = dataset.getJSONObject(index);
                    long oldId = item.optLong(table.primaryKey, 0);

                    // A negative key marks a locally created row; the server returns its real id
                    // as "identity", and the row, its child rows, related tables and the mapping
                    // table are all moved from the old id to the new one. For example, local -3
                    // with identity 812 sets the key to 812 and the update column to the server
                    // time.
                    if (oldId < 0) { // 负值
                        long newid = item.getLong("identity");
                        SQLiteStatement statement = null;

                        StringBuilder builder = new StringBuilder(64);
                        builder.append("UPDATE ").append(table.name);
                        builder.append(" SET ").append(table.primaryKey).append(" = ?");
                        builder.append(", ").append(updatedField).append(" = ?");
                        builder.append(" WHERE ").append(table.primaryKey).append(" = ?");
                        statement = database.compileStatement(builder.toString());
                        statement.bindLong(1, newid);
                        // Stamping the server time takes the row out of queryTableJson's "updated
                        // = 0" selection.
                        statement.bindLong(2, table.lastime);
                        statement.bindLong(3, oldId);
                        statement.execute();
                        statement.close();

                        // 更新关联表
                        for (Object entry : table.manyTables) {
                            // Child rows still point at the old negative id and must follow the
                            // parent.
                            ItemInfo kind = (ItemInfo) entry;
                            builder = new StringBuilder(64);
                            builder.append("UPDATE ").append(kind.table);
                            builder.append(" SET ").append(kind.column).append(" = ?");
                            builder.append(" WHERE ").append(kind.column).append(" = ?");
                            statement = database.compileStatement(builder.toString());
                            statement.bindLong(1, newid);
                            statement.bindLong(2, oldId);
                            statement.execute();
                            statement.close();
                            System.out.println(builder.append(" " + oldId + "=>" + newid).toString());
                        }

                        // 更新键值表
                        if (table.relates != null) {
                            // Other tables that store this id in a single column are repointed the
                            // same way.
                            for (Object entry : table.relates.entrySet()) {
                                Map.Entry kind = (Map.Entry) entry;
                                builder = new StringBuilder(64);
                                builder.append("UPDATE ").append((String) kind.getKey());
                                builder.append(" SET ").append((String) kind.getValue()).append(" = ?");
                                builder.append(" WHERE ").append((String) kind.getValue()).append(" = ?");
                                statement = database.compileStatement(builder.toString());
                                statement.bindLong(1, newid);
                                statement.bindLong(2, oldId);
                                statement.execute();
                                statement.close();
                                System.out.println(builder.append(" " + oldId + "=>" + newid).toString());
                            }
                        }

                        // 更新映射表
                        if (synchroMap != null) {
                            // Mapping rows are matched by table name and old id.
                            builder = new StringBuilder(64);
                            builder.append("UPDATE ").append(synchroMap);
                            builder.append(" SET newid = ? WHERE kindof = ? AND oldid = ?");
                            statement = database.compileStatement(builder.toString());
                            statement.bindLong(1, newid);
                            statement.bindString(2, table.name);
                            statement.bindLong(3, oldId);
                            statement.execute();
                            statement.close();
                            System.out.println(builder.append(" " + oldId + "=>" + newid).toString());
                        }
                    } else {
                        // A reply row with exactly two keys is a time-only acknowledgement, so
                        // only the update column is rewritten for that key; a missing update value
                        // throws and rolls back the table.
                        if (item.length() == 2) { // 只修改时间
                            SQLiteStatement statement = null;

                            StringBuilder builder = new StringBuilder(64);
                            builder.append("UPDATE ").append(table.name);
                            builder.append(" SET ").append(updatedField);
                            builder.append(" = ? WHERE ").append(table.primaryKey).append(" = ?");
                            statement = database.compileStatement(builder.toString());
                            int value = item.getInt(updatedField);
                            statement.bindLong(1, value);
                            statement.bindLong(2, oldId);
                            statement.execute();
                            statement.close();
                            System.out.println(builder.append(" " + oldId + "=>" + value).toString());
                        } else { // 更新若不存在则插入
                            // Full rows replace by key, inserting when absent; child arrays are
                            // left out through manyNames and written to their own tables below.
                            ContentValues values = toContentValues(item, table.manyNames);
                            database.replace(table.name, null, values);

                            // 更新关联表
                            for (Object entry : table.manyTables) {
                                ItemInfo kind = (ItemInfo) entry;
                                // Child rows for this parent are deleted and then re-inserted from
                                // the reply, so the reply must carry the full child set; a missing
                                // child array throws and rolls back the table.
                                deleteRows(kind.table, kind.column, oldId);
                                JSONArray many = item.getJSONArray(kind.table);

                                for (int k = 0; k < many.length(); k++) {
                                    values = toContentValues(many.getJSONObject(k), null);
                                    database.insert(kind.table, null, values);
                                }
                            }

                            // Recording the new lastime in synchroInfoTable lets setMember restore
                            // it after a restart.
                            values = new ContentValues();
                            values.put("member", memberId);
                            values.put("kindof", table.name);
                            values.put("lastime", table.lastime);
                            database.replace(synchroInfoTable, null, values);
                        }
                    }
                }

                database.setTransactionSuccessful();
            } else { // 覆盖更新
                // Mode 3 empties the table first, so rows the server no longer sends disappear;
                // mode 2 only replaces.
                if (table.mode == 3) deleteRows(table.name, null, 0);

                for (int i1 = 0; i1 < dataset.length(); i1++) {
                    ContentValues values = toContentValues(dataset.getJSONObject(i1), table.manyNames);
                    database.replace(table.name, null, values);
                }

                ContentValues values = new ContentValues();
                values.put("member", memberId);
                values.put("kindof", table.name);
                values.put("lastime", table.lastime);
                database.replace(synchroInfoTable, null, values);
                database.setTransactionSuccessful();
            }
            } catch (Exception ex) {
                // The transaction rolls back, so the in-memory time must not get ahead of the
                // stored one.
                table.lastime = before; // 回滚后保留原时间
                ex.printStackTrace();
            } finally {
                // endTransaction commits only when setTransactionSuccessful was reached.
                database.endTransaction();
            }
        }
    }

	// 同步图片
	private void importImages(JSONObject json) throws JSONException {
        // Queues a download for each listed image that is not in Pictures and not already queued;
        // nothing is persisted or posted when no task was added.
        JSONArray dataset = json.getJSONArray("rows");
		if (dataset.length() < 1) return;
		String baseurl = null;

		if (json.has("baseurl")) {
			baseurl = json.getString("baseurl");
		}

		File dir = new File(Paths.landlordDir, "Pictures");
		boolean flag = false;

		for (int index = 0; index < dataset.length(); index++) {
			String key = dataset.getString(index);
			// The existence check uses the raw key, before any baseurl is prepended.
			if (new File(dir, key).isFile()) continue;
			if (baseurl != null) key = baseurl + key;
			// Duplicates are matched on the full key, including the base URL.
			if (hasImageTask(key)) continue; // 已在工作队列

            imageTasks.add(new PendingTask(this, key, false));
			flag = true;
		}

		// 保存工作队列
		if (flag) {
			saveImageFlags(2);

            // 继续同步图片
            if (this.networkType == 1 || this.prefs.getInt(this.nowifiPicKey, 0) > 0) {
                this.handler.post(new TaskRunner(this, null));
            }
        }
    }

    /**
     * Linear scan by exact key equality; a null queue counts as not queued.
     */
    private boolean hasImageTask(String key) {
		if (imageTasks != null) {
			for (Iterator iterator = imageTasks.iterator(); iterator.hasNext(); ) {
				PendingTask task = (PendingTask) iterator.next();
				if (task.key.equals(key)) return true;
			}
		}

		return false;
	}

	/**
	 * Returns the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; a key without a slash
	 * is returned whole.
	 */
	private String fileName(String url) {
		int index = url.lastIndexOf('/');
		if (index >= 0) return url.substring(index + 1);

		return url;
	}

	// 取消任务
	public void cancelSync() {
        // Removes only the two tracked delayed runnables; work posted with a plain post stays
        // queued.
        if (imageRunnable != null) {
            handler.removeCallbacks(imageRunnable);
            imageRunnable = null;
        }

        if (tableRunnable != null) {
            handler.removeCallbacks(tableRunnable);
            tableRunnable = null;
        }
    }

	// 设置网络类型
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	// 设置计数接口
	public void setListener(CountListener listener) {
		this.listener = listener;
	}

	// 触发同步
	public void triggerSync(String tables) {
		// Null tables means a throttled full sync, an empty string an immediate full sync, and
		// anything else a comma-separated subset of configured names.
		if (memberId == 0) return;
        int now = (int) (System.currentTimeMillis() / 1000L);

		if (tables == null) {
			int lastime = 0;

			// The throttle applies only on networkType 2; on other types lastime stays 0, so the
			// full sync is always posted at once.
			if (networkType == 2) {
				lastime = prefs.getInt(lastimeKey, 0);
			}

			// Within 600 seconds of the last sync, one delayed run is scheduled for when the
			// window closes; e.g. lastime 1000 and now 1200 give (1000 + 600 - 1200) * 1000 =
			// 400000 ms.
			if (lastime + 600 < now) {
				handler.post(new MapRunner(this, this.tables));
			} else if (lastime < now && tableRunnable == null) {
				// lastime < now skips the case of a clock set backwards, and a null tableRunnable
				// avoids stacking a second delayed run.
				tableRunnable = new MapRunner(this, this.tables);
				handler.postDelayed(tableRunnable, (lastime + 600 - now) * 1000);
			}
		} else if (tables.length() == 0) {
			handler.post(new MapRunner(this, this.tables));
		} else {
			// Names are not trimmed, so "a, b" matches "a" but not " b"; unknown names are
			// dropped, and nothing is posted if none match.
			Map items = new HashMap();
			Set keys = this.tables.keySet();
			String[] names = tables.split(",");

			for (String key : names) {
				if (keys.contains(key)) {
					items.put(key, this.tables.get(key));
				}
			}

			if (items.size() >= 1) {
                handler.post(new MapRunner(this, items));
            }
        }
    }

	// 实现接口
	@Override
	public void onResult(String key, int code) {
		// The key is queued as an upload and the code argument is not used; calls are ignored
		// while no member is active.
		if (imageTasks == null || key == null) return;
		System.out.println("OnResource: " + key);

        imageTasks.add(new PendingTask(this, key, true));
		saveImageFlags(1);

        // 继续同步图片
        if (this.networkType == 1 || this.prefs.getInt(this.nowifiPicKey, 0) > 0) {
            this.handler.post(new TaskRunner(this, null));
        }
    }

	// 同步固定数据表
	public void syncTables(Map item) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		// Each table entry carries its last-seen server time, or 0 for mode 3 to force a full
		// reload, plus pending local rows for mode 1. The full map also requests the image table
		// and reschedules the next full sync. The reply is decrypted and imported.
		JSONArray json = new JSONArray();
        int now = (int) (System.currentTimeMillis() / 1000L);

        for (Object entry : item.entrySet()) {
            Map.Entry data = (Map.Entry) entry;
            Section table = (Section) data.getValue();
            JSONObject value = new JSONObject();
            value.put("table", table.name);

            if (table.mode == 3) { // 要求更新
                value.put(updatedField, 0);
            } else { // 继续更新
                value.put(updatedField, table.lastime);
            }

            if (table.mode == 1) {
                // If the query failed, put with a null value leaves "rows" out of the entry.
                value.put("rows", queryTableJson(table));
            }

            json.put(value);
        }

		// 特殊表处理
		if (item == this.tables) {
			JSONObject value = new JSONObject();
			value.put("table", "_image_table_");

            // Image-table progress comes from the preference, not from synchroInfoTable.
            int lastime = prefs.getInt(lastimeKey, 0);
            value.put(updatedField, lastime);
			json.put(value);

			// Any pending delayed full sync is replaced, so this path keeps at most one queued;
			// 600000 ms is 10 minutes.
			if (tableRunnable != null) {
				handler.removeCallbacks(tableRunnable);
			}

			this.tableRunnable = new MapRunner(this, this.tables);
			this.handler.postDelayed(tableRunnable, 600000);
		}

        StringBuilder builder = new StringBuilder(1024);
        builder.append("member=").append(member);
        builder.append("&version=").append(version);
        builder.append("&action=").append("member_synchro");
        builder.append("&reqid=").append(++requestId);
        System.out.print("encryptBase64:" + json.toString());
        // The table payload travels encrypted inside the form field.
        builder.append("&json=").append(crypto.encrypt(json.toString()));
        HttpURLConnection connection = openPost(builder.toString().getBytes("utf-8"), "application/x-www-form-urlencoded");

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream in = connection.getInputStream();
            String buff = AndroidApp.readStream(in, "utf-8");
            System.out.println("decryptBase64:" + crypto.decrypt(buff));
            JSONObject reply = new JSONObject(crypto.decrypt(buff));
            in.close();

            // The image time in preferences advances only here, after the import has run.
            if (reply.getBoolean("success")) {
                importTables(reply.getJSONArray("result"));
                // 图片时间在成功后才前进
                if (item == this.tables) prefs.edit().putInt(lastimeKey, now).commit();
            } else {
                System.out.println("synchroTables errcode: " + reply.getInt("errcode"));
            }
            // errcode is read even on success, so a reply without it throws JSONException out of
            // syncTables.
            if (listener != null) listener.onCount(reply.getInt("errcode"));
        } else {
            System.out.println("synchroTables http status: " + connection.getResponseCode());
        }
    }

	// 设置用户信息
	public boolean setMember(long id, String token) {
		// Id 0 logs out; otherwise it restores the image queue and per-table times, seeds missing
		// sync-info rows and posts a full sync. Returns false when no config was loaded or a
		// database step failed, and in that case memberId is reset to 0.
		if (tables == null) return false;

        Cursor cursor = null;

		if (id == 0) { // 无效账号
			cancelSync();
			this.memberId = 0;
			this.lastimeKey = null;
			this.member = null;
			this.imageTasks = null;

            for (Object entry : tables.entrySet()) {
                Section table = (Section) ((Map.Entry) entry).getValue();
                table.lastime = 0;
            }

			// Clears every pending post, including plain posts that cancelSync cannot reach.
			handler.removeCallbacksAndMessages(null);
			return true;
		}

		// 当前用户身份
		this.memberId = id;
        this.member = token;
		this.lastimeKey = "lastime_" + id;

		// 构建持久任务
        this.imageTasks = new ArrayList<PendingTask>();
        Set<String> values = prefs.getStringSet("imageUploads_" + id, null);

		if (values != null) {
            for (String entry : values) {
                imageTasks.add(new PendingTask(this, entry, true));
            }
		}

		values = prefs.getStringSet("imageDownloads_" + id, null);
		if (values != null) {
            for (String entry : values) {
                imageTasks.add(new PendingTask(this, entry, false));
			}
		}

		Log.i("synchro", "_synchroTasks: " + imageTasks.size());

		// 读取更新时间
		Map items = new HashMap();

		try {
			String[] columns = new String[] {"kindof", "lastime"};
			cursor = database.query(synchroInfoTable, columns, "member = ?", new String[] {"" + id}, null, null, null);
			while (cursor.moveToNext()) {
				// Maps table name to its stored lastime for this member.
				items.put(cursor.getString(0), cursor.getInt(1));
			}
		} catch (Exception ex) {
			this.memberId = 0;
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
                cursor.close();
            }
        }

		SQLiteStatement statement = null;

		if (this.memberId > 0) {
			try {
				database.beginTransaction();
                StringBuilder builder = new StringBuilder(32);
				builder.append("INSERT INTO ").append(synchroInfoTable);
				// Tables without a stored row get one with lastime 0; the insert has no conflict
				// handling, so it relies on the query above having found every existing row.
				builder.append("(member, kindof, lastime) VALUES (?, ?, 0)");
				statement = database.compileStatement(builder.toString());

                for (Object entry : tables.entrySet()) {
                    Section table = (Section) ((Map.Entry) entry).getValue();

                    if (items.containsKey(table.name)) {
                        // Tables with a stored row resume from that time instead of being
                        // inserted.
                        table.lastime = (Integer) items.get(table.name);
                        continue;
                    }

                    statement.bindLong(1, id);
                    statement.bindString(2, table.name);
                    statement.execute();
                }

				database.setTransactionSuccessful();
			} catch (Exception ex) {
				this.memberId = 0;
				ex.printStackTrace();
			} finally {
				if (statement != null) statement.close();
				database.endTransaction();
			}
		}

		if (this.memberId == 0) return false;
		handler.post(new MapRunner(this, this.tables));

        // 继续同步图片
        if (this.networkType == 1 || this.prefs.getInt(this.nowifiPicKey, 0) > 0) {
            this.handler.post(new TaskRunner(this, null));
        }

        return true;
    }

	// 触发图片任务
	public void startImages() {
		// Posts at most one task per call: the first one not tried in the last 3600 seconds, after
		// stamping its lastTried.
		if (memberId == 0 || imageTasks == null) return;
		if (imageTasks.size() < 1) return;
        System.out.println("startImages");
        int now = (int) (System.currentTimeMillis() / 1000L);

        for (Object entry : imageTasks) {
            PendingTask item = (PendingTask) entry;
            if (item.lastTried + 3600 > now) continue; // 1小时才能触发一次
            item.lastTried = now;
            handler.post(new TaskRunner(this, item));
            return;
		}

		// If every task was tried recently, one retry is scheduled in 10 minutes unless
		// imageRunnable is already set.
		if (imageRunnable == null) {
			imageRunnable =  new TaskRunner(this, null);
			handler.postDelayed(imageRunnable, 600000);
		}
	}

	// 运行异步任务
	@Override
	public void run() {
		// Prepares a looper for this thread, publishes the Handler under the monitor to wake the
		// waiting constructor, then processes posted work in Looper.loop.
		Looper.prepare();
		synchronized (this) {
			// Created after Looper.prepare, so it binds to this worker thread's looper.
			handler = new Handler();
			notifyAll();
		}
		Looper.loop();
	}
}
