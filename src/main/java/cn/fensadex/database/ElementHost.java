/*
 * Declares the container services elements call back into: id lookup and registration, script
 * execution, URL navigation and resolution, history moves and activity access.
 */
package cn.fensadex.database;

import android.app.Activity;

import cn.fensadex.download.BrowserView;

public interface ElementHost {
	ViewPlugin getElement(int id);
	void addElement(ViewPlugin element);
	void runScript(String body);
	void navigate(String url, boolean firstTime);
	String resolveUrl(String url);
	Activity getActivity();
	String getName();
	BrowserView getView();
	public void goBack();
	public void goForward();
	public void setGoBack(String go);
}
