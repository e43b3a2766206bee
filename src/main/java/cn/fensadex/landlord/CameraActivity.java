/*
 * An activity that shows a live camera preview beneath a stack of overlay pictures and text boxes,
 * all described by a JSON string passed in the launching intent. onCreate parses that JSON into
 * the overlay views, the item list, the thumbnail groups and the options. onResume opens the
 * camera, onPause releases it, and startPreview configures it. onTouch moves, scales or resizes
 * whichever overlay selectedItem points to, using the shared matrices, start points and touchMode.
 * savePhoto flattens the frame into a JPEG and builds a result JSON string, which either goes back
 * to the caller through setResult or is passed as a script call to a named browser page.
 */
package cn.fensadex.landlord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fensadex.download.BrowserView;
import cn.fensadex.download.Paths;

/**
 * The activity is also the touch listener of the transparent touch view, so every overlay gesture
 * goes through onTouch.
 */
public class CameraActivity extends Activity implements View.OnTouchListener {
	ImageView photoView;
	View saveButton;
	ListView itemList;
	Camera camera;
	SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Holds a camera index for Camera.open. The back-facing constant serves as index 0, and
	 * switchCamera swaps it with frontCameraId.
	 */
	int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Stays -1 unless onCreate finds a camera whose info reports front facing.
	 */
	int frontCameraId = -1;
	boolean busy = false;
	Bitmap bitmap = null;
	Handler autoFocusHandler = null;
	String baseUrl = "";
	int orientation = 0;
	/**
	 * Size of the preview surface in pixels. startPreview uses it to choose the display
	 * orientation, and pickPreviewSize uses it as the target size.
	 */
	int previewWidth = 0;
	int previewHeight = 0;
	private Object params = null;
	FrameLayout frameLayout = null;
	HorizontalScrollView scrollView = null;
	CameraItemAdapter itemAdapter = null;
	private String nextStep = null;
	private String funcName = null;
	ArrayList persons;
	ArrayList tools;
	ArrayList others;
	String[] options;
	boolean[] optionSelected;
	ImageView takePhotoView;
	private String browser = null;
	final Camera.PictureCallback pictureCallback = new PictureTakenCallback(this);
	final Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
	final Runnable autoFocusRunnable = new AutoFocusRunnable(this);
	/**
	 * Converts dp to pixels; for example, 100 dp on a screen with density 2.0 gives 200.0.
	 */
	float dpToPx(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
	CameraItem selectedItem = null;
	/**
	 * Euclidean distance between pointers 0 and 1, in view pixels; it is only called while a
	 * second pointer is down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	/**
	 * Sorts the sizes with SizeComparator, then scans them, remembering a fallback size in first
	 * and the last size whose aspect matches the target in result. It returns result, or first
	 * when no size matched, or null only for an empty list.
	 */
	private Camera.Size pickPreviewSize(List sizes) {
		Camera.Size result = null, first = null;
        Collections.sort(sizes, new SizeComparator(this));
        // Example: a 1280x720 target gives ratio 0.5625, so a 1920x1080 size matches because
        // 1920*0.5625 is exactly 1080.
        // Camera sizes are landscape, so a portrait target is compared by its short side over
        // its long side.
        float ratio = 1.0f * Math.min(previewWidth, previewHeight) / Math.max(previewWidth, previewHeight);
        int minWidth = previewWidth / 2;
        for (Object o : sizes) {
        	Camera.Size size = (Camera.Size)o;
	        Log.i("Camera.Size", "width: " + size.width + " height: " + size.height);
	        // Once a fallback exists, a size narrower than the target width is not kept as a
	        // fallback. If a ratio match is also already held, the scan stops before this size is
	        // tested.
	        if (first != null && size.width < previewWidth) {
	        	if (result != null) {
	        		break;
	        	}
	        } else {
	        	first = size;
	        }
	        // The ratio test runs before the minWidth check, so the size that ends the scan below
	        // can still become the result.
	        if (Math.abs(size.width * ratio - size.height) <= 1.0) {
	        	result = size;
	        }
	        // With a target width of 1280, minWidth is 640, so the scan stops right after the
	        // first size narrower than 640.
	        if (size.width < minWidth) {
	        	break;
	        }
        }
        return result == null ? first : result;
	}
	private AdapterView.OnItemClickListener itemClickListener = new CameraItemClickListener(this);
	private View.OnClickListener thumbClickListener = new CameraAddClickListener(this);
	/**
	 * Resolves a media content URI to a file path through the DATA column. It falls back to the
	 * URI's own text when the query returns no cursor or throws.
	 */
	private String getRealPathFromUri(Uri contentUri) {
		String result = contentUri.toString();
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null) {
				return result;
			}
			// On an empty cursor moveToFirst leaves no current row, so getString throws and the
			// catch returns the URI text.
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		} catch (Exception e) {
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	@SuppressLint("NewApi")
	final void savePhoto() {
		ScriptLoadWaiter listener = null;
		// The page route needs all three of nextStep, funcName and browser. If any is null, the
		// result goes back through setResult and the activity finishes.
		if (nextStep != null && funcName != null && browser != null) {
			BrowserView browserView = ((AndroidApp)getApplication()).getWebPage(browser);
			if (browserView == null) {
				Toast.makeText(this, R.string.err_browser, Toast.LENGTH_LONG).show();
				return;
			}
			listener = new ScriptLoadWaiter(this, browserView);
			// Navigation starts here, before the snapshot, but the script is given to the waiter
			// only after the whole JSON string is built.
			browserView.navigate(nextStep, true);
		}
		frameLayout.setDrawingCacheEnabled(true);
		// When the drawing cache could not be turned on, a software layer is requested on API
		// levels above 10.
		if (!frameLayout.isDrawingCacheEnabled() && Build.VERSION.SDK_INT > 10) {
			frameLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The copy gives a bitmap of its own, which stays valid after destroyDrawingCache; this
		// local bitmap hides the bitmap field.
		Bitmap bitmap = frameLayout.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
		frameLayout.destroyDrawingCache();
		StringBuilder sb = new StringBuilder(256);
		// params holds text that onCreate already passed through toJsLiteral; a null params,
		// meaning no "param" key, gives null.
		String str = String.valueOf(params);
		sb.append("{\"param\":").append(str);
		sb.append(", \"images\":[");
		Log.i("savePhoto", "funcName: " + funcName);
		
		boolean first = true;
		// Lists the path of each overlay item whose view is not GONE, in adapter order.
		// JSONObject.quote escapes quotes and backslashes in each path.
		for (int n = 0; n < itemAdapter.getCount(); n++) {
			CameraItem item = (CameraItem)itemAdapter.getItem(n);
			if (item.view.getVisibility() != View.GONE) {
				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append(JSONObject.quote(item.path));
			}
		}
		
		// Names the file from the current time, with hours taken from the kk pattern (1 to 24) and
		// seconds included, inside a Pictures subfolder.
		String filename = "Pictures" + DateFormat.format("/yyyyMMdd.kkmmss", System.currentTimeMillis()).toString() + ".jpg";
		Log.i("savePhoto", "filename: " + filename);
		OutputStream os = null;
		try {
			File file = new File(Paths.landlordDir, filename);
			// createNewFile returns false if a file with this name already exists, for example
			// after two saves within one second. In that case no JPEG is written to the app
			// folder, but the bitmap still goes into the media store below.
			if (file.createNewFile()) {
				os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
			}
			// insertImage gives a content URI string. It is turned into a file path so the scanner
			// broadcast can name a file.
			String path = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
			path = getRealPathFromUri(Uri.parse(path));
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(new File(path))));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		sb.append("], \"options\":[");
		first = true;
		// options and optionSelected are only set when the JSON had an "options" key; without it
		// the array stays empty.
		for (int n = 0; options != null && n < options.length; n++) {
			if (optionSelected[n]) {
				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append(JSONObject.quote(options[n]));
			}
		}
		// The path value is the name relative to Paths.landlordDir, not the media store path found
		// above.
		sb.append("], \"path\":\"").append(filename).append("\"}");
		Log.i("savePhoto", "listener: " + (listener == null));
		if (listener != null) {
			// The whole JSON text is passed as one JS string literal argument to funcName.
			listener.setScript(funcName + "(" + AndroidApp.toJsLiteral(sb.toString()) + ")");
		} else {
			Intent intent= getIntent();
			intent.putExtra("result", sb.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	/**
	 * Sets padding from the tag's fractional bounds, then fits the text size to the remaining
	 * height divided among the lines.
	 */
	void resizeText(EditText editText, float width, float height) {
		CharSequence charSequence = editText.getText();
		ThumbnailInfo tag = (ThumbnailInfo)editText.getTag();
		String text = charSequence.toString();
		if (tag != null && tag.bounds != null) {
			// Padding is only applied for a positive width; the bounds are fractions of the box,
			// so a left bound of 0.1 on a 300 px box gives 30 px.
			if (width > 0.0f) {
				editText.setPadding((int)(tag.bounds.left * width), (int)(tag.bounds.top * height), (int)(tag.bounds.right * width), (int)(tag.bounds.bottom * height));
			}
			// Leaves only the height between the top and bottom fractions for text; for example,
			// 200 px with bounds of 0.1 and 0.1 leaves 160.
			height *= 1.0f - tag.bounds.top - tag.bounds.bottom;
		}
		if (text.length() < 1 || height < 5.0f) return;
		int lines = 1, offset = 0;
		for (;;) {
			// Counts the lines as newline characters plus one.
			offset = text.indexOf('\n', offset);
			if (offset < 0) break;
			lines++;
			offset++;
		}
		// Example: with 160 px, 2 lines and density 2.0, dpToPx(4) is 8, so 160 times 0.96 over 8
		// gives a text size of 19.2.
		height = height * 0.96f / dpToPx(2 * lines);
		
		editText.setTextSize(height);
	}
	/**
	 * Fills the scroll strip with a 100 dp square image for each ThumbnailInfo. A null or empty
	 * list hides the strip instead.
	 */
	void showThumbnails(ArrayList infoes) {
		if (infoes == null || infoes.size() < 1) {
			scrollView.setVisibility(View.GONE);
			return;
		}
		LinearLayout layout = (LinearLayout)scrollView.getChildAt(0);
		layout.removeAllViews();
		int size = (int)dpToPx(100);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
		for (int n = 0; n < infoes.size(); n++) {
			ImageView view = new ImageView(this);
			// The click listener reads the ThumbnailInfo back from the view's tag.
			view.setTag(infoes.get(n));
			view.setPadding(2, 2, 2, 2);
			view.setBackgroundResource(R.drawable.border);
			view.setOnClickListener(thumbClickListener);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ThumbnailInfo info = (ThumbnailInfo) infoes.get(n);
			String filename = baseUrl + info.smallUrl;
			// A thumbnail whose small image fails to load is never added to the strip; the failure
			// is silent.
			try {
				Bitmap bitmap = AndroidApp.loadBitmap(filename, this);
				view.setImageBitmap(bitmap);
				view.setLayoutParams(layoutParams);
				view.setPadding(5, 5, 5, 5);
				layout.addView(view);
			} catch (Exception ex) {
			}
		}
		scrollView.setVisibility(View.VISIBLE);
		scrollView.bringToFront();
	}
	/**
	 * Returns false and changes nothing when pos is at or past the end of the list, or when the
	 * item has not loaded yet and force is false. Otherwise it removes the item from both the
	 * frame and the adapter.
	 */
	boolean removeItem(int pos, boolean force) {
		if (pos >= itemAdapter.getCount()) {
			return false;
		}
		CameraItem ci = (CameraItem)itemAdapter.getItem(pos);
		if (!force && !ci.loaded) {
			return false;
		}
		frameLayout.removeView(ci.view);
		itemAdapter.remove(ci);
		return true;
	}
	DialogInterface.OnClickListener okListener = new ExitConfirmListener(this);
	DialogInterface.OnClickListener cancelListener = new DialogDismissListener(this);
	DialogInterface.OnMultiChoiceClickListener optionListener = new DialogMultiChoiceListener(this);
	/**
	 * 0 means no gesture is active, 1 a one-finger drag of the selected item, and 2 a two-finger
	 * pinch or resize.
	 */
	int touchMode = 0;
	/**
	 * savedMatrix holds the matrix last applied to the image; startMatrix is the baseline that
	 * each move rebuilds from.
	 */
	Matrix savedMatrix = new Matrix();
	Matrix startMatrix = new Matrix();
	/**
	 * For a text item, startPoint and midPoint hold the start positions of pointers 0 and 1; for
	 * an image, midPoint is the pinch center.
	 */
	PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float startDistance = 1.0f;
    Rect drawingRect = new Rect();
    int[] location = new int[2];
    /**
     * A touch counts as moved once it drifts more than 3 px along either axis from its start.
     */
    private boolean isMoved(MotionEvent event, PointF pt0) {
		return Math.abs(event.getX() - pt0.x) > 3.0f || Math.abs(event.getY() - pt0.y) > 3.0f;
	}
    /**
     * Shifts the view's local drawing rectangle to screen coordinates so that it can be compared
     * with raw event coordinates.
     */
    private boolean isInside(View view, float rawX, float rawY) {
		view.getDrawingRect(drawingRect);
		view.getLocationOnScreen(location);
		drawingRect.offset(location[0], location[1]);
		return drawingRect.contains((int)rawX, (int)rawY);
	}
    /**
     * moved tells a tap from a drag on release; editing means touches are forwarded to the
     * selected text box.
     */
    boolean moved = false;
    boolean editing = false;
    FrameLayout.LayoutParams startLayoutParams = null;
    /**
     * Always consumes the event. With no selected item it only tells taps from drags, and a tap
     * toggles the item list.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			moved = false;
			startPoint.set(event.getX(), event.getY());
			if (selectedItem != null) {
				if (selectedItem.view instanceof ImageView) {
					startMatrix.set(((ImageView)selectedItem.view).getImageMatrix());
				} else {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)selectedItem.view.getLayoutParams();
					// A fresh copy of the layout params, because moves later change the live
					// params in place, which would otherwise shift the baseline.
					startLayoutParams = new FrameLayout.LayoutParams(params.width, params.height, params.gravity);
					startLayoutParams.setMargins(params.leftMargin, params.topMargin, 0, 0);
					// A touch that lands inside the text box edits it instead of dragging it; the
					// down event is forwarded so the cursor is placed.
					if (isInside(selectedItem.view, event.getRawX(), event.getRawY())) {
						editing = true;
						((EditText)selectedItem.view).setCursorVisible(true);
						((EditText)selectedItem.view).requestFocus();
						selectedItem.view.dispatchTouchEvent(event);
					}
				}
				// The drag mode is entered only when an item is selected.
				touchMode = 1;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
			// Leaving editing hides the cursor again. Any other release that never moved is a tap,
			// which shows or hides the item list.
			Log.i("actionMoved", "" + moved);
			if (editing) {
				selectedItem.view.dispatchTouchEvent(event);
				((EditText)selectedItem.view).setCursorVisible(false);
				editing = false;
			} else {
				if (!moved) {
					if (itemList.getVisibility() == View.GONE) {
						itemList.setVisibility(View.VISIBLE);
					} else {
						itemList.setVisibility(View.GONE);
					}
				}
			}
			touchMode = 0;
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// A second finger ends text editing and starts either a pinch of an image or a resize
			// of a text box.
			editing = false;
			if (selectedItem != null) {
				if (selectedItem.view instanceof ImageView) {
					startDistance = spacing(event);
					// Fingers less than 5 px apart are ignored, so later moves never divide by a
					// near-zero start distance.
					if (startDistance < 5f) {
						return true;
					}
					midPoint.x = (event.getX(0) + event.getX(1)) / 2f;
					midPoint.y = (event.getY(0) + event.getY(1)) / 2f;
					// The pinch starts from the last matrix that was applied, so successive
					// pinches add up.
					startMatrix.set(savedMatrix);
				} else {
					startPoint.set(event.getX(0), event.getY(0));
					midPoint.set(event.getX(1), event.getY(1));
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)selectedItem.view.getLayoutParams();
					startLayoutParams = new FrameLayout.LayoutParams(params.width, params.height, params.gravity);
					startLayoutParams.setMargins(params.leftMargin, params.topMargin, 0, 0);
				}
				touchMode = 2;
			}
		} else if (editing) {
			// While editing, moves and other actions go straight to the text box.
			selectedItem.view.dispatchTouchEvent(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (touchMode == 1) {
				// The offsets are measured from where the finger went down, not from the previous
				// move, so each move rebuilds from the start state.
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				if (!moved && isMoved(event, startPoint)) {
					moved = true;
				}
				if (selectedItem.view instanceof ImageView) {
					savedMatrix.set(startMatrix);
					savedMatrix.postTranslate(dx, dy);
					((ImageView)selectedItem.view).setImageMatrix(savedMatrix);
					selectedItem.view.invalidate();
				} else {
					// Adding 0.5 rounds the new margin to the nearest pixel when it is cast to
					// int.
					float left = startLayoutParams.leftMargin + 0.5f + dx;
					float top = startLayoutParams.topMargin + 0.5f + dy;
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)selectedItem.view.getLayoutParams();
					params.setMargins((int)left, (int)top, 0, 0);
					selectedItem.view.setLayoutParams(params);
				}
			} else if (touchMode == 2) {
				// Any move with two fingers counts as moved, so lifting a finger afterwards does
				// not toggle the list.
				moved = true;
				if (selectedItem.view instanceof ImageView) {
					float factor = spacing(event);
					if (factor < 5f) {
						return true;
					}
					// Example: a start distance of 100 px and a current distance of 150 px scale
					// by 1.5 around the pinch center.
					factor /= startDistance;
					savedMatrix.set(startMatrix);
					savedMatrix.postScale(factor, factor, midPoint.x, midPoint.y);
					((ImageView)selectedItem.view).setImageMatrix(savedMatrix);
					selectedItem.view.invalidate();
				} else {
					float width = startLayoutParams.width, height = startLayoutParams.height;
					float left = startLayoutParams.leftMargin;
					float top = startLayoutParams.topMargin;
					// Each edge follows the finger that started on its side. For example, with
					// pointer 0 above at y 100 and pointer 1 at y 300, moving pointer 0 to 80
					// raises the top by 20 and adds 20 to the height. If both fingers started
					// level, that axis stays unchanged.
					if (startPoint.y < midPoint.y) {
						top += event.getY(0) - startPoint.y;
						height -= event.getY(0) - startPoint.y;
						height += event.getY(1) - midPoint.y;
					} else if (startPoint.y > midPoint.y) {
						top += event.getY(1) - midPoint.y;
						height -= event.getY(1) - midPoint.y;
						height += event.getY(0) - startPoint.y;
					}
					if (startPoint.x < midPoint.x) {
						left += event.getX(0) - startPoint.x;
						width -= event.getX(0) - startPoint.x;
						width += event.getX(1) - midPoint.x;
					} else if (startPoint.x > midPoint.x) {
						left += event.getX(1) - midPoint.x;
						width -= event.getX(1) - midPoint.x;
						width += event.getX(0) - startPoint.x;
					}
					EditText editText = (EditText)selectedItem.view;
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)selectedItem.view.getLayoutParams();
					params.setMargins((int)(left + 0.5f), (int)(top + 0.5f), 0, 0);
					// Absolute values keep the size positive when the fingers cross each other.
					params.width = (int)(Math.abs(width) + 0.5f);
					params.height = (int)(Math.abs(height) + 0.5f);
					selectedItem.view.setLayoutParams(params);
					resizeText(editText, params.width, params.height);
				}
			} else if (!moved && isMoved(event, startPoint)) {
				moved = true;
			}
		}
		return true;
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    /**
     * Sets up a fullscreen, always-on window and parses the json extra in order. An exception in
     * any step not guarded on its own skips everything after it, shows its message in a toast, and
     * then the common view wiring below still runs.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		 WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        Intent intent = getIntent();
        try {
        	browser = intent.getStringExtra("browser");
        } catch (Exception ex) {
        }
        try {
		    // The JSON errors of param, nextStep and funcName share one catch, so an error in one
		    // leaves the keys after it unread.
		    JSONObject root = new JSONObject(intent.getStringExtra("json"));
		    try {
				if (root.has("param")) {
					this.params = AndroidApp.toJsLiteral(root.get("param").toString());
				}
		        // An empty nextStep or funcName becomes null, which sends savePhoto down the
		        // setResult route.
		        if (root.has("nextStep")) {
			        nextStep = root.getString("nextStep");
			        if (nextStep.length() < 1) {
			        	nextStep = null;
			        }
        		}
		        if (root.has("funcName")) {
        			funcName = root.getString("funcName");
			        if (funcName.length() < 1) {
			        	funcName = null;
			        }
        		}
        	} catch (Exception ex1) {
        	}
        	try {
        		// A trailing slash is added so that relative paths join cleanly; for example, base
        		// img gives img/.
        		baseUrl = root.getString("base");
        		if (baseUrl == null) {
        			baseUrl = "";
        		}
        		if (baseUrl.length() > 0 && !baseUrl.endsWith("/")) {
        			baseUrl = baseUrl + '/';
        		}
        	} catch (Exception ex1) {
        	}
	        int width, height;
	        // Only the requested shape matters: 800 by 600 by default gives landscape, and equal
	        // sides also give landscape.
	        width = root.optInt("width", 800);
	        height = root.optInt("height", 600);
	        if (width >= height) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } else {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        frameLayout = (FrameLayout)findViewById(R.id.frames);
	        
	        try {
		        /*title text*/
	        	TextView title = (TextView)findViewById(R.id.title);
				title.setText(root.getString("title"));
				title.setOnTouchListener(new TouchConsumeListener(this));
	        } catch (Exception ignored) {
	        }
	        
	        surfaceView = (SurfaceView)findViewById(R.id.surface);
	        surfaceHolder = surfaceView.getHolder();
	        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
	        surfaceHolder.addCallback(new PreviewSurfaceCallback(this));
	        
	        // items is required. Each entry adds a full-size ImageView to the frame and a
	        // CameraItem to the list.
	        JSONArray jsonArray = root.getJSONArray("items");
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        ArrayList<CameraItem> list = new ArrayList<CameraItem>(jsonArray.length());
	        for (int n = 0; n < jsonArray.length(); n++){
	        	ImageView imageView = new ImageView(this);
	        	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        	JSONObject obj = jsonArray.getJSONObject(n);
	        	CameraItem item = new CameraItem(this, obj.getString("path"), imageView);
				list.add(item);
	        	
	        	Bitmap bitmap = AndroidApp.loadBitmap(baseUrl + obj.getString("path"), this);
	        	imageView.setImageBitmap(bitmap);
	        	try {
	        		// The list icon is the small image scaled to 80 by 60 dp, or the full bitmap
	        		// scaled to that size if the small one fails.
	        		item.bitmap = AndroidApp.scaleBitmap(AndroidApp.loadBitmap(baseUrl + obj.getString("small"), this), (int)dpToPx(80), (int)dpToPx(60));
	        	} catch (Exception ignored) {
	        		item.bitmap = AndroidApp.scaleBitmap(bitmap, (int)dpToPx(80), (int)dpToPx(60));
	        	}
	        	frameLayout.addView(imageView);
	        }
	        
	        RelativeLayout topMostLayout = (RelativeLayout)findViewById(R.id.topmost);
	        itemList = new ListView(this);
	        itemList.setBackgroundColor(Color.TRANSPARENT);
	        itemList.setCacheColorHint(Color.TRANSPARENT);
	        itemList.setOnItemClickListener(itemClickListener);
	        itemList.setOnItemLongClickListener(new DeleteItemLongClick(this));
	        itemAdapter = new CameraItemAdapter(this, this, list);
	        itemAdapter.setNotifyOnChange(false);
	        itemList.setAdapter(itemAdapter);
	        float density = 80 * getResources().getDisplayMetrics().density;
	        layoutParams = new RelativeLayout.LayoutParams((int)density, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        itemList.setLayoutParams(layoutParams);
	        itemList.setId(2357);
	        topMostLayout.addView(itemList);
	        topMostLayout.bringToFront();
	        
	        if (root.has("persons")) {
	        	JSONArray infoArray = root.getJSONArray("persons");
	        	persons = new ArrayList(infoArray.length());
	        	for (int n = 0; n < infoArray.length(); n++) {
	        		persons.add(new ThumbnailInfo(this, infoArray.getJSONObject(n)));
	        	}
	        }
	        if (root.has("tools")) {
	        	JSONArray infoArray = root.getJSONArray("tools");
	        	tools = new ArrayList(infoArray.length());
	        	for (int n = 0; n < infoArray.length(); n++) {
	        		ThumbnailInfo info = new ThumbnailInfo(this, infoArray.getJSONObject(n));
	        		// Tools get empty bounds when none are given, so resizeText always finds
	        		// bounds on a tool's tag.
	        		if (info.bounds == null) {
	        			info.bounds = new RectF();
	        		}
	        		tools.add(info);
	        	}
	        }
	        if (root.has("others")) {
	        	JSONArray infoArray = root.getJSONArray("others");
	        	others = new ArrayList(infoArray.length());
	        	for (int n = 0; n < infoArray.length(); n++) {
	        		others.add(new ThumbnailInfo(this, infoArray.getJSONObject(n)));
	        	}
	        }
	        // optionSelected has one false flag for each option until the choice dialog changes
	        // them.
	        if (root.has("options")) {
	        	JSONArray optionsArray = root.getJSONArray("options");
	        	options = new String[optionsArray.length()];
	        	for (int n = 0; n < optionsArray.length(); n++) {
	        		options[n] = optionsArray.getString(n);
	        	}
	        	optionSelected = new boolean[optionsArray.length()];
	        }
	        itemList.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
		    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        
        // The transparent touch view feeds every gesture to onTouch.
        View v = findViewById(R.id.touchView);
        v.setBackgroundColor(Color.TRANSPARENT);
        v.setOnTouchListener(this);
        
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new ChoiceDialogClick(this));
        findViewById(R.id.header).setBackgroundColor(Color.argb(0xA0, 192, 192, 192));
        scrollView = (HorizontalScrollView)findViewById(R.id.scroll);
        scrollView.setBackgroundColor(Color.argb(0xE0, 255, 255, 255));
        photoView = (ImageView)findViewById(R.id.photo);
        
        takePhotoView = (ImageView)findViewById(R.id.takePhoto);
        takePhotoView.setOnClickListener(new CaptureClick(this));
        ImageView personsTab = (ImageView)findViewById(R.id.persons);
        ImageView toolsTab = (ImageView)findViewById(R.id.tools);
        ImageView othersTab = (ImageView)findViewById(R.id.others);
        TabClick tabClick = new TabClick(this, personsTab, toolsTab, othersTab);
        personsTab.setOnClickListener(tabClick);
        toolsTab.setOnClickListener(tabClick);
        othersTab.setOnClickListener(tabClick);
        // Stops at the first camera that reports front facing.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
	        Camera.getCameraInfo(i, cameraInfo);
	        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
                break;
	        }
        }
        ImageView switchView = (ImageView)findViewById(R.id.change);
        if (frontCameraId > 0) {
        	switchView.setOnClickListener(new ActionClick(this));
        } else {
        	switchView.setVisibility(View.GONE);
        }
        switchView = (ImageView)findViewById(R.id.goback);
        switchView.setOnClickListener(new PreviewToggleClick(this));
    }
    /**
     * Releases the camera whenever the activity leaves the foreground; onResume opens it again.
     */
    @Override protected void onPause() {
        super.onPause();
        if (camera != null) {
	        camera.stopPreview();
	        camera.release();
	        camera = null;
        }
    }
    /**
     * Reopens the camera from cameraId, so the last one chosen with switchCamera comes back. A
     * failure leaves camera null and shows a toast.
     */
    @Override protected void onResume() {
        super.onResume();
        boolean success = true;
        try {
        	camera = Camera.open(cameraId);
        } catch (Exception e) {
        	success = false;
        }
        if (!success) {
    		Toast.makeText(this, R.string.str_camera, Toast.LENGTH_SHORT).show();
    	}
    }
    @SuppressLint("InlinedApi")
	final void startPreview() {
    	try {
	        // Portrait surfaces rotate the preview by 90 degrees; the front camera's mirrored
	        // sensor sits at 270, so it turns by the same 90.
	        orientation = previewWidth >= previewHeight ? 0 : 90;
	    	Log.i("startPreview", "orientation: " + orientation + " width: " + previewWidth + " height: " + previewHeight);
	    	camera.setDisplayOrientation(orientation);
	    	Camera.Parameters parameters = camera.getParameters();
	    	List<String> modes = parameters.getSupportedFocusModes();
	    	// Continuous focus is preferred. With plain auto focus, autoFocusRunnable is posted
	    	// after one second to drive focusing.
	    	if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    	} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
	    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	    		autoFocusHandler = new Handler();
	    		autoFocusHandler.postDelayed(autoFocusRunnable, 1000);
	    	}
	    	// The picture and preview sizes are only set when a picture size was found; both are
	    	// chosen against the same surface size.
	    	List imageSizes = parameters.getSupportedPictureSizes();
	        Camera.Size size = pickPreviewSize(imageSizes);
	        if (size != null) {
		        Log.i("pictureSize", "width=>" + size.width + " height=>" + size.height);
		        List previewSizes = parameters.getSupportedPreviewSizes();
		        Camera.Size previewSize = pickPreviewSize(previewSizes);
		        Log.i("previewSize", "width=>" + previewSize.width + " height=>" + previewSize.height);
		        parameters.setPreviewSize(previewSize.width, previewSize.height);
		        parameters.setPictureSize(size.width, size.height);
	        }
	        // RGB_565 is used when it is listed as a supported picture format, and JPEG otherwise.
	        List formats = parameters.getSupportedPictureFormats();
	        if (formats.contains(ImageFormat.RGB_565)) {
	        	parameters.setPictureFormat(ImageFormat.RGB_565);
	        } else {
	        	parameters.setPictureFormat(ImageFormat.JPEG);
	        }
	        camera.setPreviewDisplay(surfaceHolder);
	        camera.setParameters(parameters);
	        camera.startPreview();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    /**
     * Releases the current camera, swaps cameraId between the back index and frontCameraId, then
     * opens and starts the other camera.
     */
    final void switchCamera() {
        if (camera != null) {
	        camera.stopPreview();
	        camera.release();
	        camera = null;
        }
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraId = frontCameraId;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        try {
	        // If opening the camera fails, the camera field stays null.
	        camera = Camera.open(cameraId);
	        startPreview();
        } catch (Exception ex) {
        	
        }
    }
}
