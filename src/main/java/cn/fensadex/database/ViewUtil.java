/*
 * Maps string commands and JSON animation descriptions onto Android View calls. invokeViewMethod
 * reads a method name at index 2 of a parameter array and arguments from index 3 on. It returns
 * results as strings and writes usage or not-found messages back into index 1; getSupportedMethods
 * lists the names it accepts. setViewProperty applies single key/value settings.
 * startJsonAnimation turns JSON into either a frame-by-frame AnimationDrawable or a tween
 * AnimationSet, posted to the UI thread through ShowDrawableTask or StartAnimationTask.
 * parseGravity, parsePivotType and setInterpolator convert case-insensitive names into platform
 * constants.
 */
package cn.fensadex.database;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import cn.fensadex.landlord.AndroidApp;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helpers; every member is static and no fields are kept.
 */
public class ViewUtil {
    /**
     * Case-insensitive; "left", "right" and "center" map to Gravity constants, and any other text
     * falls back to Gravity.LEFT. A null argument throws NullPointerException at toLowerCase.
     */
    public static int parseGravity(String gravity) {
        int gravityMode = Gravity.LEFT;

        gravity = gravity.toLowerCase(Locale.US);
        if (gravity.equals("left")) {
            gravityMode = Gravity.LEFT;
        } else if (gravity.equals("right")) {
            gravityMode = Gravity.RIGHT;
        } else if (gravity.equals("center")) {
            gravityMode = Gravity.CENTER;
        }

        return gravityMode;
    }

    /**
     * Turns a coordinate type name into an Animation constant, case-insensitively: "absolute",
     * "self" or "relative" (both RELATIVE_TO_SELF) and "parent". An unknown name returns
     * defaultValue, so callers keep the type they guessed from the value.
     */
    private static int parsePivotType(String pivotType, int defaultValue) {
        int result = defaultValue;
        pivotType = pivotType.toLowerCase(Locale.US);
        if (pivotType.equals("absolute")) {
            result = Animation.ABSOLUTE;
        } else if (pivotType.equals("self") || pivotType.equals("relative")) {
            result = Animation.RELATIVE_TO_SELF;
        } else if (pivotType.equals("parent")) {
            result = Animation.RELATIVE_TO_PARENT;
        }
        return result;
    }

    /**
     * Each name here matches one branch of invokeViewMethod's dispatch; keep the two in step when
     * adding a method.
     */
    public static String getSupportedMethods() {
        return "setBackground setAlpha getAlpha setClickable isClickable " +
                "setVisible isVisible setFocusable isFocusable " +
                "setFrame getFrame bringToFront rotation scale " +
                "setTag getTag startAnimation";
    }

    /**
     * Inverse of parseGravity for its three values; only exact equality matches, so a combined
     * flag such as LEFT|TOP comes back as "left".
     */
    public static String gravityToString(int gravity) {
        String alignString = "left";
        if (gravity == Gravity.LEFT) {
            alignString = "left";
        } else if (gravity == Gravity.RIGHT) {
            alignString = "right";
        } else if (gravity == Gravity.CENTER) {
            alignString = "center";
        }
        return alignString;
    }

    /**
     * Expects the method name at index 2 and its arguments from index 3, so paramCount is the
     * length minus 3; for example {a, b, "scale", "2", "0.5"} gives paramCount 2. Index 1 is never
     * read, but the array is changed in place: index 1 receives a usage hint when the argument
     * count is wrong, or "name not found". The return value alone therefore does not signal such
     * errors. Number and color parse exceptions are not caught here and reach the caller.
     */
    @SuppressLint("NewApi")
    public static String invokeViewMethod(View view, String[] paramStrings, ElementHost context) {
        // Default answer for setters and for calls rejected by their argument count.
        String returnString = "void";
        String methodName = paramStrings[2];
        int paramCount = paramStrings.length - 3;

        if (methodName.equals("setBackground")) {
            if (paramCount == 1) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on text it does not know.
                view.setBackgroundColor(Color.parseColor(paramStrings[3]));
            } else {
                paramStrings[1] = "setBackground(alpha)";
            }
        } else if (methodName.equals("setAlpha")) {
            if (paramCount == 1) {
                float alpha = Float.parseFloat(paramStrings[3]);
                // Out-of-range values such as 1.5 answer "false" and leave the view unchanged; 0
                // and 1 themselves are accepted.
                if (alpha < 0 || alpha > 1) {
                    returnString = "false";
                } else {
                    returnString = "true";
                    // View.setAlpha exists from API 11, so older releases use the zero-length
                    // animation in setViewAlpha.
                    if (Build.VERSION.SDK_INT > 10) {
                        view.setAlpha(alpha);
                    } else {
                        setViewAlpha(view, alpha);
                    }
                }
            } else {
                paramStrings[1] = "setAlpha(float)";
            }
        } else if (methodName.equals("getAlpha")) {
            if (Build.VERSION.SDK_INT > 10) {
                // One decimal place, so an alpha of 1 answers "1.0"; on API 10 and below the alpha
                // is not read and "false" is returned.
                returnString = String.format("%.1f", view.getAlpha());
            } else {
                returnString = "false";
            }
        } else if (methodName.equals("setClickable")) {
            if (paramCount == 1) {
                // The view becomes clickable unless AndroidApp.isFalsy judges the argument false.
                view.setClickable(!AndroidApp.isFalsy(paramStrings[3]));
            } else {
                paramStrings[1] = "setClickable(boolean)";
            }
        } else if (methodName.equals("isClickable")) {
            returnString = "" + view.isClickable();
        } else if (methodName.equals("setVisible")) {
            if (paramCount == 1) {
                // Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout
                // space.
                view.setVisibility(AndroidApp.isFalsy(paramStrings[3]) ? View.GONE : View.VISIBLE);
            } else {
                paramStrings[1] = "setVisible(boolean)";
            }
        } else if (methodName.equals("isVisible")) {
            // INVISIBLE and GONE both answer "false".
            returnString = "" + (view.getVisibility() == View.VISIBLE);
        } else if (methodName.equals("setFocusable")) {
            if (paramCount == 1) {
                view.setFocusable(!AndroidApp.isFalsy(paramStrings[3]));
            } else {
                paramStrings[1] = "setFocusable(boolean)";
            }
        } else if (methodName.equals("isFocusable")) {
            returnString = "" + view.isFocusable();
        } else if (methodName.equals("setFrame")) {
            // The counterpart of getFrame: left, top, width, height.
            if (paramCount == 4) {
                // Left and top are parsed as floats and placed through setX and setY; width and
                // height go into the layout params in pixels.
                view.setX(Float.parseFloat(paramStrings[3]));
                view.setY(Float.parseFloat(paramStrings[4]));
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // A view with no layout params yet gets fresh ones; both sizes are overwritten
                // just below.
                if (params == null)
                    params = new ViewGroup.LayoutParams(0, 0);
                // Integer.parseInt rejects fractional text such as "10.5", unlike the float parses
                // used for left and top.
                params.width = Integer.parseInt(paramStrings[5]);
                params.height = Integer.parseInt(paramStrings[6]);
                view.setLayoutParams(params);
            } else {
                paramStrings[1] = "setFrame(left, top, width, height)";
            }
        } else if (methodName.equals("getFrame")) {
            // Right and bottom are truncated to int after the size is added: x 10.7 and width 100
            // give left 10 and right 110.
            returnString = String.format("{left:%d, top:%d, width:%d, height:%d, right:%d, bottom:%d}",
                    (int) view.getX(), (int) view.getY(), view.getWidth(), view.getHeight(),
                    (int) (view.getX() + view.getWidth()), (int) (view.getY() + view.getHeight()));
        } else if (methodName.equals("bringToFront")) {
            // Moves the view to the end of its parent's child order, so it draws above its
            // siblings.
            view.bringToFront();
        } else if (methodName.equals("rotation")) {
            if (paramCount == 1) {
                float rotDegree = Float.parseFloat(paramStrings[3]);
                if (Build.VERSION.SDK_INT > 10) {
                    view.setRotation(rotDegree);
                } else {
                    // Before API 11, setRotation is replaced by a zero-length RotateAnimation from
                    // and to the same angle. It pivots at the view's top-left corner and is kept
                    // by fillAfter.
                    RotateAnimation animation = new RotateAnimation(rotDegree, rotDegree, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(0);
                    view.setAnimation(animation);
                }
                // Answers "true" on every API level once the angle parses.
                returnString = "true";
            } else {
                paramStrings[1] = "rotation(float)";
            }
        } else if (methodName.equals("scale")) {
            if (paramCount == 2) {
                // Scaling has no path for releases before API 11; there it answers "false" and
                // changes nothing.
                if (Build.VERSION.SDK_INT > 10) {
                    view.setScaleX(Float.parseFloat(paramStrings[3]));
                    view.setScaleY(Float.parseFloat(paramStrings[4]));
                    returnString = "true";
                } else {
                    returnString = "false";
                }
            } else {
                paramStrings[1] = "scale(float, float)";
            }
        } else if (methodName.equals("setTag")) {
            if (paramCount == 1) {
                // Stores the raw string, which getTag below returns through String.valueOf.
                view.setTag(paramStrings[3]);
            } else {
                paramStrings[1] = "setTag(string)";
            }
        } else if (methodName.equals("getTag")) {
            // A view with no tag answers null.
            returnString = String.valueOf(view.getTag());
        } else if (methodName.equals("startAnimation")) {
            if (paramCount == 1) {
                // Answers "true" once the animation is built and posted, or "false" if the JSON
                // could not be used; it does not wait for the animation to run.
                returnString = "" + startJsonAnimation(view, paramStrings[3], context);
            } else {
                paramStrings[1] = "startAnimation(json)";
            }
        } else {
            // Unknown names still return "void"; only index 1 carries the error text, for example
            // "foo not found".
            paramStrings[1] = methodName + " not found";
        }

        return returnString;
    }

    // Emulates View.setAlpha on old API levels with a zero-length animation that keeps its end state
    public static void setViewAlpha(View view, float alpha) {
        // Starting and ending at the same value means no visible fade, only the final alpha.
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Applies one named property given as text. The keys alpha, background, clickable, rotation
     * and visible are matched case-sensitively, and any other key is ignored without notice.
     * Nothing is returned, so unlike invokeViewMethod an out-of-range alpha is dropped silently.
     * Number and color parse errors propagate to the caller.
     */
    @SuppressLint("NewApi")
    public static void setViewProperty(View view, String keyName, String valString) {
        if (keyName.equals("alpha")) {
            float alpha = Float.parseFloat(valString);
            // Values outside 0..1 are ignored here rather than reported.
            if (alpha >= 0 && alpha <= 1) {
                if (Build.VERSION.SDK_INT > 10) {
                    view.setAlpha(alpha);
                } else {
                    setViewAlpha(view, alpha);
                }
            }
        } else if (keyName.equals("background")) {
            view.setBackgroundColor(Color.parseColor(valString));
        } else if (keyName.equals("clickable")) {
            view.setClickable(!AndroidApp.isFalsy(valString));
        } else if (keyName.equals("rotation")) {
            float rotDegree = Float.parseFloat(valString);
            if (Build.VERSION.SDK_INT > 10) {
                view.setRotation(rotDegree);
            } else {
                RotateAnimation animation = new RotateAnimation(rotDegree, rotDegree, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(0);
                view.setAnimation(animation);
            }
        } else if (keyName.equals("visible")) {
            view.setVisibility(AndroidApp.isFalsy(valString) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Case-insensitive; the names "accelerate", "acceleratedecelerate", "decelerate", "cycle" (one
     * full cycle) and "linear" are recognised. Any other name leaves the animation's current
     * interpolator in place.
     */
    private static void setInterpolator(Animation animation, String interpolator) {
        interpolator = interpolator.toLowerCase(Locale.US);
        if (interpolator.equals("accelerate")) {
            animation.setInterpolator(new AccelerateInterpolator());
        } else if (interpolator.equals("acceleratedecelerate")) {
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
        } else if (interpolator.equals("decelerate")) {
            animation.setInterpolator(new DecelerateInterpolator());
        } else if (interpolator.equals("cycle")) {
            animation.setInterpolator(new CycleInterpolator(1f));
        } else if (interpolator.equals("linear")) {
            animation.setInterpolator(new LinearInterpolator());
        }
    }

    // Values below 1 default to RELATIVE_TO_SELF, others to ABSOLUTE, unless a type is given explicitly
    private static boolean startJsonAnimation(View view, String paramString, ElementHost context) {
        // Returns true once the animation has been built and posted to the UI thread. It returns
        // false after any exception, which is printed, and then nothing is shown. The JSON must
        // carry "isframe", and tweens also need "shared", because getBoolean throws when a key is
        // absent.
        String itemName;
        try {
            JSONObject jsonPlugin = new JSONObject(paramString);
            // When isframe is true, a frame-by-frame drawable is built from image files; otherwise
            // a tween set is built from the items.
            if (jsonPlugin.getBoolean("isframe")) {
                AnimationDrawable drawable = new AnimationDrawable();
                // Without "oneshot" the frames loop.
                if (jsonPlugin.has("oneshot")) {
                    drawable.setOneShot(jsonPlugin.getBoolean("oneshot"));
                } else {
                    drawable.setOneShot(false);
                }

                JSONArray jsonItems = jsonPlugin.getJSONArray("items");
                int itemCount = jsonItems.length();
                for (int i = 0; i < itemCount; ++i) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    itemName = jsonItem.getString("name");
                    int duration = jsonItem.getInt("duration");
                    // Each frame's "name" is resolved against the element host and loaded on the
                    // calling thread, and its duration is in milliseconds. An exception while
                    // loading any frame aborts the whole animation with false.
                    InputStream is = AndroidApp.openStream(context.resolveUrl(itemName), context.getActivity());
                    drawable.addFrame(new BitmapDrawable(BitmapFactory.decodeStream(is)), duration);
                    is.close();
                }
                // Only attaching and starting run on the UI thread; all image loading above has
                // finished by then.
                context.getActivity().runOnUiThread(new ShowDrawableTask(view, drawable));
            } else {
                // When "shared" is true, the AnimationSet constructor applies the set's
                // interpolator to every child.
                boolean shareAni = jsonPlugin.getBoolean("shared");
                AnimationSet animationSet = new AnimationSet(shareAni);
                if (jsonPlugin.has("interpolator")) {
                    setInterpolator(animationSet, jsonPlugin.getString("interpolator"));
                }
                JSONArray jsonItems = jsonPlugin.getJSONArray("items");
                int itemCount = jsonItems.length();
                for (int i = 0; i < itemCount; ++i) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);

                    // Item names are case-insensitive; an unknown name reaches the continue below
                    // and also skips the shared timing options.
                    itemName = jsonItem.getString("name").toLowerCase(Locale.US);
                    Animation animation;
                    if (itemName.equals("alpha")) {
                        float fromAlpha = (float) jsonItem.getDouble("from");
                        float toAlpha = (float) jsonItem.getDouble("to");
                        animation = new AlphaAnimation(fromAlpha, toAlpha);
                        animationSet.addAnimation(animation);
                    } else if (itemName.equals("rotate")) {
                        float fromDegree = (float) jsonItem.getDouble("from");
                        float toDegree = (float) jsonItem.getDouble("to");
                        float pivotX, pivotY;
                        int pivotXType, pivotYType;
                        // With neither pivot key, the platform's default pivot at the view's
                        // top-left corner is used.
                        if (!(jsonItem.has("pivotX") || jsonItem.has("pivotY"))) {
                            animation = new RotateAnimation(fromDegree, toDegree);
                        } else {
                            pivotX = 0.0f;
                            pivotY = 0.0f;

                            pivotXType = Animation.ABSOLUTE;
                            pivotYType = Animation.ABSOLUTE;
                            if (jsonItem.has("pivotX")) {
                                pivotX = (float) jsonItem.getDouble("pivotX");
                            }
                            if (jsonItem.has("pivotY")) {
                                pivotY = (float) jsonItem.getDouble("pivotY");
                            }
                            // For example, pivotX 0.5 becomes half the view's width
                            // (RELATIVE_TO_SELF), while pivotX 40 stays 40 pixels (ABSOLUTE). If
                            // only pivotY is given, pivotX keeps 0, which counts as relative.
                            if (pivotX < 1) {
                                pivotXType = Animation.RELATIVE_TO_SELF;
                            }
                            if (jsonItem.has("pivotXType")) {
                                // An explicit type overrides the guess, and an unknown type name
                                // keeps it.
                                pivotXType = parsePivotType(jsonItem.getString("pivotXType"), pivotXType);
                            }
                            if (pivotY < 1) {
                                pivotYType = Animation.RELATIVE_TO_SELF;
                            }
                            if (jsonItem.has("pivotYType")) {
                                pivotYType = parsePivotType(jsonItem.getString("pivotYType"), pivotYType);
                            }
                            animation = new RotateAnimation(fromDegree, toDegree, pivotXType, pivotX, pivotYType, pivotY);
                        }
                        animationSet.addAnimation(animation);
                    } else if (itemName.equals("scale")) {
                        float fromXScale = (float) jsonItem.getDouble("fromX");
                        float toXScale = (float) jsonItem.getDouble("toX");
                        float fromYScale = (float) jsonItem.getDouble("fromY");
                        float toYScale = (float) jsonItem.getDouble("toY");
                        float pivotX, pivotY;
                        int pivotXType, pivotYType;
                        if (!(jsonItem.has("pivotX") || jsonItem.has("pivotY"))) {
                            // With no pivot keys, the scaling grows from the view's top-left
                            // corner.
                            animation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale);
                        } else {
                            pivotX = 0.0f;
                            pivotY = 0.0f;
                            pivotXType = Animation.ABSOLUTE;
                            pivotYType = Animation.ABSOLUTE;

                            if (jsonItem.has("pivotX")) {
                                pivotX = (float) jsonItem.getDouble("pivotX");
                            }

                            if (jsonItem.has("pivotY")) {
                                pivotY = (float) jsonItem.getDouble("pivotY");
                            }

                            // Same value-based guessing as rotate: pivotX and pivotY of 0.5 scale
                            // about the view's centre.
                            if (pivotX < 1) {
                                pivotXType = Animation.RELATIVE_TO_SELF;
                            }
                            if (jsonItem.has("pivotXType")) {
                                pivotXType = parsePivotType(jsonItem.getString("pivotXType"), pivotXType);
                            }
                            if (pivotY < 1) {
                                pivotYType = Animation.RELATIVE_TO_SELF;
                            }
                            if (jsonItem.has("pivotYType")) {
                                pivotYType = parsePivotType(jsonItem.getString("pivotYType"), pivotYType);
                            }
                            animation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale, pivotXType, pivotX, pivotYType, pivotY);
                        }
                        animationSet.addAnimation(animation);
                    } else if (itemName.equals("translate")) {
                        // Each of the four ends picks its own type, so a move can start relative
                        // and end absolute.
                        int fromXType = Animation.ABSOLUTE;
                        int toXType = Animation.ABSOLUTE;
                        int fromYType = Animation.ABSOLUTE;
                        int toYType = Animation.ABSOLUTE;

                        float fromXValue = (float) jsonItem.getDouble("fromX");
                        float toXValue = (float) jsonItem.getDouble("toX");
                        float fromYValue = (float) jsonItem.getDouble("fromY");
                        float toYValue = (float) jsonItem.getDouble("toY");

                        // Every value below 1 counts as relative, negatives included: fromX -20
                        // means minus twenty view widths unless fromXType says "absolute".
                        if (fromXValue < 1) {
                            fromXType = Animation.RELATIVE_TO_SELF;
                        }
                        if (toXValue < 1) {
                            toXType = Animation.RELATIVE_TO_SELF;
                        }
                        if (fromYValue < 1) {
                            fromYType = Animation.RELATIVE_TO_SELF;
                        }
                        if (toYValue < 1) {
                            toYType = Animation.RELATIVE_TO_SELF;
                        }

                        if (jsonItem.has("fromXType")) {
                            fromXType = parsePivotType(jsonItem.getString("fromXType"), fromXType);
                        }
                        if (jsonItem.has("toXType")) {
                            toXType = parsePivotType(jsonItem.getString("toXType"), toXType);
                        }
                        if (jsonItem.has("fromYType")) {
                            fromYType = parsePivotType(jsonItem.getString("fromYType"), fromYType);
                        }
                        if (jsonItem.has("toYType")) {
                            toYType = parsePivotType(jsonItem.getString("toYType"), toYType);
                        }

                        animation = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
                        animationSet.addAnimation(animation);
                    } else {
                        continue;
                    }

                    // These options apply to every tween kind; each is optional, and a key left
                    // out keeps the platform default.
                    if (jsonItem.has("duration")) {
                        animation.setDuration(jsonItem.getLong("duration"));
                    }
                    if (jsonItem.has("fillAfter")) {
                        animation.setFillAfter(jsonItem.getBoolean("fillAfter"));
                    }
                    if (jsonItem.has("repeatCount")) {
                        // repeatCount takes -1 as Animation.INFINITE, and repeatMode takes the
                        // platform constants 1 (RESTART) or 2 (REVERSE).
                        animation.setRepeatCount(jsonItem.getInt("repeatCount"));
                    }
                    if (jsonItem.has("repeatMode")) {
                        animation.setRepeatMode(jsonItem.getInt("repeatMode"));
                    }
                    if (jsonItem.has("repeat")) {
                        // A "repeat" key also sets the repeat mode, not the count; it is read
                        // after "repeatMode", so it wins when both appear.
                        animation.setRepeatMode(jsonItem.getInt("repeat"));
                    }
                    if (jsonItem.has("startOffset")) {
                        animation.setStartOffset(jsonItem.getLong("startOffset"));
                    }
                    if (jsonItem.has("interpolator")) {
                        // This is applied to the set rather than the item, so the last item
                        // carrying an interpolator decides it for the whole set.
                        setInterpolator(animationSet, jsonItem.getString("interpolator"));
                    }
                }

                // Posted to the UI thread; the method returns true before the animation starts.
                context.getActivity().runOnUiThread(new StartAnimationTask(view, animationSet));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
