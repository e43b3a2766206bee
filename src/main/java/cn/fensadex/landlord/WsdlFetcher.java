/*
 * Fetches a SOAP service's WSDL, builds a script object that lists its operation names, and
 * registers a matching SoapClient. The target namespace comes from the first targetNamespace
 * attribute. Each wsdl:operation name is appended, separated by spaces. The generated script runs
 * in the app's script context and, when present, on the main page.
 */
package cn.fensadex.landlord;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.fensadex.download.BrowserView;

public class WsdlFetcher implements Runnable {

	private String name;
	private String url;
	private String postData;

    final AndroidApp app;

	public WsdlFetcher(AndroidApp app, String name, String url) {
        this.app = app;
        this.name = name;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			URL wsdlUrl = new URL(url + "?wsdl");
			HttpURLConnection conn = (HttpURLConnection) wsdlUrl.openConnection();
			// Connecting and reading each time out after 60 seconds.
			conn.setReadTimeout(60 * 1000 /* milliseconds */);
			conn.setConnectTimeout(60 * 1000 /* milliseconds */);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
	    	conn.setRequestProperty("Connection", "keep-alive");
	    	conn.setDoInput(true);
	        if (postData != null) {
	        	conn.setDoOutput(true);
		    	conn.setRequestMethod("POST");
		    	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    	DataOutputStream out=new DataOutputStream(conn.getOutputStream());
	        	out.writeBytes(postData);
		    	out.flush();
		    	out.close();
		    } else {
		    	conn.setRequestMethod("GET");
		    }
			String wsdl = AndroidApp.readStream(conn.getInputStream(), "utf-8");
			String targetNs = null;
			BrowserView mainPage = (BrowserView) app.pages.get("main");
			int index = wsdl.indexOf("targetNamespace=\"");
			// Without the attribute, indexOf gives -1 and nothing is registered.
			if (index < 1) {
				return;
			}
			// Skips the 17 characters of targetNamespace=" to reach the value.
			index += 17;
			targetNs = wsdl.substring(index, wsdl.indexOf('"', index));
			StringBuilder script = new StringBuilder();
			boolean flag = true;
			// Example: name calc with operations Add and Sub gives var calc =
			// {_KEY:"calc",_fn:"Add Sub"};_jsbridge.apply(calc);
			script.append("var ").append(name).append(" = {_KEY:\"").append(name).append("\",_fn:\"");
			index = wsdl.indexOf("<wsdl:operation name=\"", 0);
			while (index > 0) {
				// Skips the 22-character marker to reach the operation name; an attribute with no
				// closing quote stops the scan.
				index += 22;
				int end = wsdl.indexOf('"', index);
				if (end < 0) {
					break;
				}
				// flag puts a space before every name except the first.
				if (flag) {
					flag = false;
				} else {
					script.append(' ');
				}
				appendJsStringContent(script, wsdl.substring(index, end));
				index = wsdl.indexOf("<wsdl:operation name=\"", end + 1);
			}
			script.append("\"};_jsbridge.apply(" + name + ");");
			// The client is stored under the same name the script object carries in _KEY.
			app.scriptObjects.put(name, new SoapClient(app, name, url, targetNs));
			app.runScript(script.toString());
			if (mainPage != null) {
				mainPage.runScript(script.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void appendJsStringContent(StringBuilder sb, String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c < 0x20
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
	}
}
