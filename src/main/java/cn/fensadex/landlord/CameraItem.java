/*
 * Holds one layer of the camera screen: its on-frame view, its list thumbnail, its source path and
 * its state.
 */
package cn.fensadex.landlord;

import android.graphics.Bitmap;
import android.view.View;

class CameraItem {

    final CameraActivity activity;

   public  String path;
   public  View view;
   /**
    * The adapter reads this to pick the row colour, and the click listener reads it to toggle
    * visibility and selection.
    */
   public  int state;
   public  Bitmap bitmap;
   public  boolean loaded;

    public CameraItem(CameraActivity activity, String path, View view) {
        this.activity = activity;
        this.path = path;
        this.view = view;
        this.state = 1;  //0 = invisible, 1 = normal, 2 = selected
        this.loaded = false;
    }
}
