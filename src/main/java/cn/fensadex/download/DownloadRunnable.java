/*
 * Downloads one file with an HTTP GET on whatever thread runs it and saves it in the public
 * Downloads directory. The file is named after the last path segment of the URL. On a 200 reply,
 * an .apk file is handed to the package installer through a VIEW intent; any other file gets a
 * toast with its saved path. Other status codes and any exception end the run with nothing shown.
 */
package cn.fensadex.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadRunnable implements Runnable
{
	final BrowserView webView;
	public final String url;
	
	DownloadRunnable(BrowserView wv, String file, String parts)
	{
		webView = wv;
		// The URL is resolved once, here; run does nothing when it resolves to null or empty.
		url = wv.resolveUrl(file);
	}
	
	public void run()
	{
		if (url!=null && url.length()>=1)
		{
			try
			{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				HttpResponse response = client.execute(request);
				int rc = response.getStatusLine().getStatusCode();
				if (rc==200)
				{
					// Example: a URL ending in /files/app.apk saves as app.apk; query text after
					// the last slash stays in the name.
					String name = url.substring(url.lastIndexOf('/')+1);
					InputStream stream = response.getEntity().getContent();
					File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
					FileOutputStream fos = new FileOutputStream(file);
					// Copies in 8 KB chunks until read reports end of stream with -1.
					byte[] buffer = new byte[8192];
					while (true)
					{
						int len = stream.read(buffer);
						if (len==(-1))
						{
							break;
						}
						fos.write(buffer, 0, len);
					}
					fos.close();
					stream.close();
					if (file.getName().endsWith(".apk"))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);  
					    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
					    webView.activity.startActivity(intent);  						
					}
					else
					{
						name = "Download to:\n" + file.getAbsolutePath(); 
						Toast.makeText(webView.activity, name, Toast.LENGTH_SHORT).show();
					}
				}
			}
			catch (Exception x)
			{
				
			}
		}
	}
}
