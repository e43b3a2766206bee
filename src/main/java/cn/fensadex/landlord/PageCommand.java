/*
 * Runnable that carries out one page command, chosen by the action string, against an ElementHost
 * page: opening a named page, going back or forward, navigating, running a script, or closing the
 * activity. Callers set url and name through the setters before run. The url field also carries
 * the script text for eval and a direction word for close.
 */
package cn.fensadex.landlord;

import android.app.Activity;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.Locale;

import cn.fensadex.database.ElementHost;
import cn.fensadex.download.BrowserView;

class PageCommand implements Runnable {
	private final ElementHost page;
	private final String action;
	final AndroidApp app;
	private String url,name;
	public PageCommand(AndroidApp _app,ElementHost _page,String _action) {
		app=_app;
		url=name=null;
		page=_page;
		action=_action;
	}
	/**
	 * With decode set, a failed decode leaves url unchanged, which is null if it was never set.
	 */
	public void setUrl(String _url,boolean decode) {
		if (decode)
			try {
				url=URLDecoder.decode(_url, "utf-8");
			}
			catch(Exception excp) {			}
		else
			url=_url;
	}
	public void setName(String _name,boolean decode) {
		if (decode)
			try {
				name=URLDecoder.decode(_name, "utf-8");
			}
			catch(Exception excp) {			}
		else
			name=_name;
	}
	@Override
	public void run() {
		// In open, a target name equal to this page's name navigates in place; otherwise an
		// existing browser in app.pages is reused. If no browser is registered under that name, a
		// new BrowserActivity is started with name, url and opener extras.
		if (action.equals("open")) {
			if (url==null||name==null) return;
			url=page.resolveUrl(url);
			if (name.equals(page.getName()))
				page.navigate(url,true);
			else {
				BrowserView browser=(BrowserView)app.pages.get(name);
				if (browser==null) {
					Activity activity=page.getActivity();
					Intent intent=new Intent();
					intent.setClass(activity,BrowserActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("url", url);
					intent.putExtra("opener",page.getName());
					activity.startActivity(intent);
				}
				else {
					browser.scrollTo(0,0);
					browser.navigate(url,true);
				}
			}
		}
		else if (action.equals("back"))
			page.goBack();
		else if (action.equals("forward"))
			page.goForward();
		else if (action.equals("navigate")) {
			url=page.resolveUrl(url);
			page.getView().scrollTo(0, 0);
			page.navigate(url,true);
		}
		else if (action.equals("eval")) {
			page.runScript(url);
		}
		else if (action.equals("close")) {
			Activity activity=page.getActivity();
			activity.finish();
			if (url!=null&&url.length()>=1) {
				url=url.toLowerCase(Locale.US);
				// Direction words pick an exit animation regardless of case: "Up" becomes "up" and
				// selects R.anim.up_out, while an unknown word gives 0.
				int id=url.equals("down")?R.anim.down_out:(
						url.equals("up")?R.anim.up_out:(
								url.equals("left")?R.anim.left_out:(
										url.equals("right")?R.anim.right_out:(
												url.equals("fade")?R.anim.fade_out:0
										)
								)
						)
				);
				// Called right after finish(), with 0 as the enter animation, so only the closing
				// activity animates.
				activity.overridePendingTransition(0,id);
			}
		}
	}
}
