/*
 * Shares text or an image through the platform messaging compose screen, using an explicit
 * ACTION_SEND intent, and registers one instance under the name "SendMessage" with the
 * LoginManager singleton. Text and image sends build the same intent. The image send also adds a
 * MIME type and a stream URI that the registry resolves from a file path. Rich and card sends are
 * not supported and always report false.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.Intent;

public class SmsSharePlugin implements ShareChannel {
    private String recipients = null;
    private String subject = null;
    private LoginManager registry;

    private SmsSharePlugin() {
        registry = LoginManager.getInstance();
    }

    public static void register() {
        LoginManager.getInstance().registerPlugin("SendMessage", new SmsSharePlugin());
    }

    @Override
    public boolean sendText(Activity activity, String text) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            // The address extra is added only when recipients holds a comma after its first
            // character, e.g. "a,b" becomes the array {"a","b"}.
            if(recipients!=null && recipients.indexOf(",")>0)
                sharingIntent.putExtra("address", recipients.split(","));
            sharingIntent.putExtra("sms_body", text);
            if(subject!=null)
                sharingIntent.putExtra("subject", subject);
            // Any failure, such as no activity able to take the intent, is caught and reported as
            // false.
            activity.startActivity(sharingIntent);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    public boolean sendImage(Activity activity, String path, String title) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            if(recipients!=null && recipients.indexOf(",")>0)
                sharingIntent.putExtra("address", recipients.split(","));
            // The title goes in as the message body beside the image.
            sharingIntent.putExtra("sms_body", title);
            if(subject!=null)
                sharingIntent.putExtra("subject", subject);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, registry.getFileUri(path));
            activity.startActivity(sharingIntent);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    public boolean sendRich(Activity activity, String text, String title, String url, String path) {
        return false;
    }

    @Override
    public boolean sendCard(Activity activity, String text, String title, String url, String path) {
        return false;
    }
}
