/*
 * Callback interface that receives an activity, a result code, an extra integer and an intent.
 */
package cn.fensadex.download;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultListener
{
    public void onActivityResult(Activity activity, int resultCode, int extra, Intent intent);
}
