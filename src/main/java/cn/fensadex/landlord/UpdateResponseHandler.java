/*
 * Validates, unpacks and applies a downloaded update. checkResponse stores the Last-Updated header
 * in app.retryCount, and onFinished relies on that value from the same download, so the two must
 * run in that order. A successful update unzips into the updates directory, runs any bundled
 * update.sql against the app database, and saves the stored value under a per-project preference
 * key.
 */
package cn.fensadex.landlord;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;

import cn.fensadex.download.BrowserView;
import cn.fensadex.download.DownloadTaskListener;
import cn.fensadex.download.Paths;

class UpdateResponseHandler implements DownloadTaskListener {

    final AndroidApp app;

    UpdateResponseHandler(AndroidApp app) {
        this.app = app;
    }

	@Override
	public String checkResponse(HttpURLConnection connection, String update) {
		String error = "error: project";
		try {
			// A missing header reads as 0, which the next check rejects along with any value up to
			// 86400.
			app.retryCount = connection.getHeaderFieldInt("Last-Updated", 0);
			if (app.retryCount <= 86400) {
				error = "error: last-updated";
			} else if (!connection.getHeaderField("Project-Name").equals("landlord")) {
				error = "error: project-name";
			} else if (!connection.getHeaderField("Project-Update").equals(update)) {
				error = "error: project-update";
			} else {
				error = null;
			}
		} catch (Exception e) {
		}
		return error;
	}

	@Override
	public void onFinished(String project, File saveFile, boolean error) {
		if (!error) {
			File toDir = new File(Paths.landlordDir, Paths.updatesDirName);
			// The SQL import runs only after a successful unzip.
			if (!app.unzip(saveFile, toDir) || !importUpdateSql()) {
				error = true;
			} else {
				app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
				   .edit().putInt("lastime_" + project, app.retryCount).commit();	
			}
		}
		BrowserView mainPage = (BrowserView) app.pages.get("main");
		// The result is reported first, and the downloaded archive is then deleted in every case.
		mainPage.runScript("app_download('" + project + "', 'update', " + error + ")");
		saveFile.delete();
	}
	
	private boolean importUpdateSql() {
		File dbFile = new File(Paths.landlordDir, Paths.updatesDirName + "/update.sql");
		// A missing script file or database counts as success, since there is nothing to import.
		if (!dbFile.isFile() || app.database == null) {
			return true;
		}
		boolean ret = true;
		FileInputStream in = null;
		try {
			in = new FileInputStream(dbFile);
			String str = AndroidApp.readStream(in, "utf-8");
			ret = app.database.executeScript(str);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// The script file is deleted whether or not it ran successfully.
		dbFile.delete();
		return ret;
	}
}
