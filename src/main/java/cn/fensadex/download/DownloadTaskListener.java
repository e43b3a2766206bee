/*
 * Download callbacks: checkResponse rejects a response by returning a message; onFinished reports
 * completion or error.
 */
package cn.fensadex.download;

import java.io.File;
import java.net.HttpURLConnection;

public interface DownloadTaskListener
{
    public void onFinished(String resName, File targetFile, boolean error);
    public String checkResponse(HttpURLConnection conn, String resName);
}
