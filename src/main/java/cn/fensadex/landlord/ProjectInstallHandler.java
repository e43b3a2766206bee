/*
 * Validates and installs a downloaded project package. checkResponse accepts the connection only
 * when its project headers match. onFinished unpacks the archive into a directory named after the
 * project, moves its database file up one level, and reports the result to the main page's script.
 */
package cn.fensadex.landlord;

import java.io.File;
import java.net.HttpURLConnection;

import cn.fensadex.download.BrowserView;
import cn.fensadex.download.DownloadTaskListener;
import cn.fensadex.download.Paths;

class ProjectInstallHandler implements DownloadTaskListener {

    final AndroidApp app;

    ProjectInstallHandler(AndroidApp app) {
        this.app = app;
    }

	@Override
	public String checkResponse(HttpURLConnection connection, String update) {
		// A missing header throws and is caught, leaving this generic error; a return of null
		// means the response was accepted.
		String error = "error: project";
		try {
			if (!connection.getHeaderField("Project-Name").equals("landlord")) {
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
			File toDir = new File(Paths.landlordDir, project);
			boolean mkdir = toDir.exists();
			if (!mkdir) {
				mkdir = toDir.mkdir();
			}
			// If the directory cannot be created, the install is marked as failed and no toast is
			// shown.
			if (mkdir) {
				File dbFile = new File(toDir, project + ".db");
				if (app.unzip(saveFile, toDir)) {
					if (dbFile.isFile()) {
						dbFile.renameTo(new File(Paths.landlordDir, project + ".db"));
					}
					app.postToUi(R.string.str_updated);
				} else {
					error = true;
					app.postToUi(R.string.str_failure);
				}
			} else {
				error = true;
			}
		}
		BrowserView mainPage = (BrowserView) app.pages.get("main");
		// Example: a failed install of project "demo" runs app_download('demo', 'install', true).
		mainPage.runScript("app_download('" + project + "', 'install', " + error + ")");
	}
}
