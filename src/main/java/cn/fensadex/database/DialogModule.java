/*
 * Exposes an Android dialog to script code: invokeMethod takes a method name from params[2] and
 * its arguments from params[3] on, calls the matching Dialog operation and returns a string
 * result. The error field is shared between calls. Every call except lastError resets it, and it
 * is then filled from any usage text left in params[1]. When setEvent attaches this object as the
 * cancel or dismiss listener, onCancel and onDismiss ask the host to run the script handlers
 * oncancel or onclose on the dialog's object key.
 */
package cn.fensadex.database;

import java.util.Map;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.fensadex.landlord.AndroidApp;

@SuppressLint("ViewConstructor")
public class DialogModule extends Dialog implements ViewPlugin, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private String error;
    private int dialogId;
    /**
     * Host that resolves element keys, supplies the activity and runs script callbacks; it is set
     * once in the constructor.
     */
    private ElementHost sink;

    @Override
    public String invokeMethod(int extCount, String[] params, ElementHost sink) {
        String result = "void";
        if (params[2].equals("lastError")) {
            if (error == null)
                result = "";
            else
                result = error;
        }
        else {
            // Counts the arguments after the three header slots; for example setTitle with one
            // title gives params.length 4 and nExtCount 1.
            int nExtCount = params.length - 3;
            DialogModule listener = null;
            error = null;
            if (params[2].equals("setEvent")) {
                // A falsy params[4] detaches, because passing null removes the listener and stops
                // the script callback; an unknown event name returns "false".
                boolean isDetach = AndroidApp.isFalsy(params[4]);
                if (params[3].equals("cancel")) {
                    listener = isDetach ? null : this;
                    setOnCancelListener(listener);
                    result = "true";
                } else if (params[3].equals("dismiss")) {
                    listener = isDetach ? null : this;
                    setOnDismissListener(listener);
                    result = "true";
                } else {
                    result = "false";
                }
            } else if (params[2].equals("cancel")) {
                cancel();
            } else if (params[2].equals("close")) {
                dismiss();
            } else if (params[2].equals("hide")) {
                hide();
            } else if (params[2].equals("isShowing")) {
                result = ""+isShowing();
            } else if (params[2].equals("setCancelable")) {
                if (nExtCount == 1) {
                    boolean cancelable = AndroidApp.isFalsy(params[3]) == false;
                    setCancelable(cancelable);
                }
                else {
                    params[1] = "setCancelable(boolean)";
                }
            } else if (params[2].equals("setContent")) {
                if (nExtCount == 1) {
                    // The argument is an object key resolved through the host; a plugin that is
                    // not a View is ignored and sets no error.
                    ViewPlugin plugin = sink.getElement(AndroidApp.parseObjectKey(params[3]));
                    if (plugin instanceof android.view.View) {
                        setContentView((View)plugin);
                    }
                }
                else {
                    params[1] = "setContent(view)";
                }
            } else if (params[2].equals("setTitle")) {
                if (nExtCount == 1) {
                    setTitle(params[3]);
                }
                else {
                    params[1] = "setTitle(string)";
                }
            } else if (params[2].equals("show")) {
                Activity activity = sink.getActivity();
                // Only show is posted to the activity's UI thread; the other operations run on the
                // calling thread.
                activity.runOnUiThread(new DialogShowTask(this));
            } else {
                params[1] = params[2]+" not found";
            }
            // Each branch with a wrong argument count, and the unknown-method branch, writes a
            // usage text into params[1], which becomes the stored error while the result stays as
            // it was set.
            if (params[1] != null) {
                error = "Usage: Dialog."+params[1];
            }
        }
        return result;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public int getId() {
        return dialogId;
    }

    @Override
    public String getMethods() {
        return "cancel close hide isShowing setCancelable setContent setTitle show";
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Android's cancel() also dismisses, so with both events attached a cancel runs oncancel
        // and then onclose.
        String scriptViewId = AndroidApp.objectKey(getId());
        if (sink != null) {
            sink.runScript(scriptViewId + ".oncancel()");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        String scriptViewId = AndroidApp.objectKey(getId());
        if (sink != null) {
            sink.runScript(scriptViewId + ".onclose()");
        }
    }

    public DialogModule(Activity activity, String options, ElementHost host) {
        super(activity);
        this.sink = host;
        Map values = AndroidApp.parseQuery(options);
        // The options query must carry a numeric id; if it is absent, remove returns null and
        // parseInt throws, so construction fails.
        dialogId = Integer.parseInt((String) values.remove("id"));
    }
}
