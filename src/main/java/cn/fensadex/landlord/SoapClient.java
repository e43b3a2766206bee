/*
 * Makes a remote call built from an endpoint, namespace and method name, with arguments given as a
 * JSON object string, and returns its result as a string. callSoap runs on the calling thread.
 * callAsync runs it in a SoapCallThread and delivers the result later through the app.
 */
package cn.fensadex.landlord;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

import b.a.a.g;
import b.a.a.h;
import b.a.a.j;
import net.jalvovia.client.c;
import cn.fensadex.database.ElementHost;

class SoapClient {
	final AndroidApp app;
	String target;
	private String endpoint,namespace;
	public SoapClient(AndroidApp _app,String _target,String _endpoint,String _namespace) {
		app = _app;
		target=_target;
		endpoint=_endpoint;
		namespace=_namespace;
	}
    final String callSoap(String method,String jsonParams)
    {
    	// Any exception along the way, including a malformed JSON string, leaves this as the
    	// string "null".
    	String result="null";
    	try {
   	     c ht = new c(endpoint);
   	     j env = new j(110);
   	     h call = new h(namespace,method);
   	     env.b_3 = call;
   	     // Each JSON value is typed by its text: "true" and "false" become Booleans, and 1 to 9
   	     // digits with an optional sign become an Integer unless the key starts with "pass".
   	     // Anything else stays a string. For example, "42" becomes an Integer, but under the key
   	     // "passcode" it stays a string.
   	     if( jsonParams!=null && jsonParams.length()>0) {
   	    	 JSONObject params = new JSONObject(jsonParams);
   	    	 Iterator<String> keys = params.keys();
   	    	 String k,v;
   	    	 while( keys.hasNext() ) {
   	    		 k = keys.next();
   	    		// A key whose value cannot be read is skipped without stopping the other
   	    		// arguments.
   	    		try {
				   		v = params.getString(k);
				   		g p=new g();
				   		p.a(k);
				   		if (v.equals("true")) {
				   			p.a(g.e);
				   			p.a(Boolean.TRUE);
				   		}
				   		else if(v.equals("false")) {
				   			p.a(g.e);
				   			p.a(Boolean.FALSE);
				   		}
				   		else if(v.matches("[+-]?\\d{1,9}") && !isPasswordField(k)) { // what fits an int
				   			p.a(Integer.valueOf(Integer.parseInt(v)));
				   			p.a(g.c);
				   		}
				   		else {
				   			p.b(v);
				   			p.a(g.b);
				   		}
				   		call.a(p);
   	    		}
   	    		catch (Exception excp) {
   	    		}
   	    	 }
   	     }
   	     // Set only for endpoints whose path ends in .asmx.
   	     if (endpoint.endsWith(".asmx")) env.p=true;
   	     ht.a(namespace+method,env);
   	     h t=null;
   	     try {
   	    	 t=(h)env.a();
   	     }
   	     catch(ClassCastException cce)
   	     {
   	    	 t=(h)env.a;
   	     }
   	     Log.i("soap",t.toString());
   	     result=t.e();
    	 }
    	catch(Exception excp)
    	{
    		excp.printStackTrace();
    	}
    	return result;
    }
	/**
	 * True for names of four or more characters that start with "pass" in any case, such as
	 * "Password".
	 */
	private boolean isPasswordField(String name) {
		if (name==null || name.length()<4) return false;
		return name.substring(0,4).equalsIgnoreCase("pass");
	}
	public String callAsync(String method,String params,ElementHost page,int index) {
		SoapCallThread st=new SoapCallThread(this,page,index,method,params);
		st.start();
		// Returns null at once; the real result arrives through app.returnResult with the given
		// index.
		return null;
	}
}
