/*
 * Static helpers for a launcher-style app. They turn drawables into bitmaps, tint and reshape
 * icons, do colour and dp/px arithmetic, walk view trees, test touches and swipes, and store icon
 * PNGs in app storage. The icon-pack flow runs in order: showIconPackChooser opens
 * confirmResetIcons or showConfirmIconPackDialog, which start resetIconsAsync or
 * applyIconPackAsync, and the apply path calls applyIconPackToApp for each InstalledAppInfo,
 * writing the icon through the entry and DatabaseHelper. The "CURRENT_ICONPACK" internal
 * preference is the shared state between these dialogs: it is saved when a pack is confirmed,
 * removed on reset, and read by applyCurrentIconPack to theme newly added apps.
 */
package com.dalrovo.android.justinstalled.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.VectorDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.squareup.picasso.Picasso;

import app.adapters.IconEntryAdapter;
import logging.LogTags;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Abstract and made only of static members, so callers use it without creating an instance.
 */
public abstract class AppDbUtils {

	/**
	 * Selects which frame and mask resources createShapedIconFull loads.
	 */
	public static enum IconShape { CIRCLE, ROUND_RECT }

	/**
	 * Result of getSwipeDirection, named by the screen direction the finger moved.
	 */
	public static enum SwipeDirection { LEFT, RIGHT, UP, DOWN };

	/**
	 * Picks a conversion by drawable type; anything unrecognised is rendered at its intrinsic
	 * size. Any Throwable, including an out-of-memory error, falls back to a mutable ARGB copy of
	 * the question-mark placeholder, so callers get a bitmap except when the nine-patch path
	 * returns null.
	 */
	public static Bitmap getBitmapFromDrawable(Context context, Drawable drawable) {
		try {
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable)drawable).getBitmap();
			} else if (drawable instanceof VectorDrawable) {
				return drawToBitmap(context, drawable);
			} else if (drawable instanceof AdaptiveIconDrawable) {
				return adaptiveIconToBitmap(context, drawable);
			} else if (drawable instanceof NinePatchDrawable) {
				return ninePatchToBitmap(context, drawable);
			}

			// A drawable reporting no intrinsic size (-1) makes Bitmap.createBitmap throw here,
			// which the catch below turns into the placeholder.
			return drawToBitmap(context, drawable);
		} catch (Throwable e) {
			Log.e(LogTags.TAG,"Error in getBitmapFromDrawable",e);
			// copy(..., true) gives a mutable bitmap, so callers can draw on the placeholder the
			// same way as on a rendered icon.
			return BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_question_placeholder_alpha2).copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * Adaptive icons need nothing special here; they render through the same intrinsic-size path
	 * as vector drawables.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static Bitmap adaptiveIconToBitmap(Context context, Drawable drawable) {
		return drawToBitmap(context, drawable);

	}

	/**
	 * Nine-patches have no meaningful intrinsic size, so this one is stretched over a square of
	 * the app's app_icon_size dimension instead.
	 */
	private static Bitmap ninePatchToBitmap(Context context, Drawable drawable) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            // Unlike the other branches, a failure here returns null to getBitmapFromDrawable
            // rather than reaching its placeholder fallback.
            bitmap = null;
        }

        return bitmap;
    }

	/**
	 * Flag 0 is Base64.DEFAULT, the same flag bitmapToBase64 uses, so the two round-trip; bytes
	 * that are not an image make decodeByteArray return null.
	 */
	public static Bitmap decodeBase64Bitmap(String base64Str) {
		byte[] decodedBytes = Base64.decode(base64Str, 0);

		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}

	/**
	 * Tints a resource image while keeping its alpha shape.
	 */
	public static Bitmap tintResourceBitmap(Context context, int resourceId, int tintColor) {

		final Resources res = context.getResources();
		// Load the original bitmap.
		final Bitmap tempBitmap = BitmapFactory.decodeResource(res, resourceId);
		// decodeResource can return an immutable bitmap and a Canvas needs a mutable one, so the
		// tint is drawn on a mutable ARGB_8888 copy.
		Bitmap workingBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));

		Canvas mCanvas = new Canvas(workingBitmap);
		// The copy is drawn onto itself through the SRC_ATOP filter, so the tint colour covers
		// only pixels that already have alpha and transparent areas stay transparent.
		mCanvas.drawBitmap(workingBitmap, 0, 0, paint);

		return workingBitmap;
	}

	/**
	 * Unlike tintResourceBitmap, this draws onto a fresh transparent bitmap, so the original
	 * colours are fully replaced and only the alpha mask survives.
	 */
	public static Bitmap tintBitmap(Bitmap originalBitmap, int tintColor) {

		Paint paint = new Paint();
		// SRC_IN keeps the source alpha and takes the colour entirely from tintColor.
		paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));

		Bitmap workingBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(workingBitmap);
		mCanvas.drawBitmap(originalBitmap, 0, 0, paint);

		return workingBitmap;
	}

	/**
	 * Renders any drawable at its intrinsic pixel size; callers needing a fixed size scale the
	 * result afterwards.
	 */
	private static Bitmap drawToBitmap(Context context, Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Throws for drawables whose intrinsic width or height is not positive;
        // getBitmapFromDrawable is the caller that catches this.
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns <filesDir>/bitmaps and creates it on first use; saveIconBitmap writes its temp files
     * here. The mkdirs result is not checked.
     */
    public static File getIconCacheDir(Context cont) {
        String cacheDir = cont.getFilesDir().getPath();

        File result = new File(cacheDir + File.separator + "bitmaps");
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * The question-mark drawable is loaded first as the result to keep if every later lookup
     * fails. The result is null only if loading that drawable itself throws and the lookups also
     * fail.
     */
    public static Drawable getActivityIcon(Context context, String packageName, String activityName) {
	    Drawable iconResult;
	    try {
	        iconResult = ContextCompat.getDrawable(context, R.drawable.ic_question);
	    } catch (Throwable e) {
	        Log.e(LogTags.TAG,"Error in getActivityIcon",e);
	        iconResult = null;
	    }
	    try {
            PackageManager pm = context.getPackageManager();

            // With an activity name, an explicit launcher intent for that component is resolved so
            // the icon is the activity's own, which can differ from the app icon.
            if (AppUtils.isNotEmpty(activityName)) {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setPackage(packageName);
                launchIntent.setComponent(new ComponentName(packageName, activityName));
                List<ResolveInfo> resolves = pm.queryIntentActivities(launchIntent, 0);
                // Only an unambiguous single match is used; zero or several matches keep the
                // placeholder.
                if (resolves.size() == 1) {
                    iconResult = resolves.get(0).loadIcon(context.getPackageManager());
                }
            } else{
                // Without an activity name the whole application's icon is used; an unknown
                // package throws and the placeholder is kept.
                iconResult = pm.getPackageInfo(packageName, 0).applicationInfo.loadIcon(pm);
            }

        } catch (Throwable e) {
            Log.e(LogTags.TAG,"Error in getActivityIcon",e);
        }
	    return iconResult;
    }

	/**
	 * Always yields a bitmap (placeholder on failure) except in the nine-patch null case of
	 * getBitmapFromDrawable.
	 */
	public static Bitmap getActivityIconBitmap (Context context, String packageName, String activityName) {
		return getBitmapFromDrawable(context, getActivityIcon(context,packageName,activityName));
	}

    /**
     * Uses the deprecated Resources.getDrawable without a theme; a BitmapDrawable's bitmap is
     * returned as is, and other drawables are drawn at their intrinsic size.
     */
    public static Bitmap getDrawableBitmap(Context context,int resourceId) {
        Bitmap icon = null;
        Drawable dr = context.getResources().getDrawable(resourceId);
        if (dr instanceof BitmapDrawable) {
            icon = ((BitmapDrawable)dr).getBitmap();
        } else {
            // Create an empty new bitmap
            icon = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            dr.draw(canvas);
        }
        return icon;
    }

    /**
     * Returns the larger of the launcher's large icon size and the framework app_icon_size
     * dimension, truncated to int; e.g. 144 and 96.0 give 144.
     */
    public static int getAppIconSize(Context context) {
	    float iconSize;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The catch covers only a missing resource; it then returns just the framework
            // dimension.
            iconSize = Math.max(am.getLauncherLargeIconSize(),
                    context.getResources().getDimension(android.R.dimen.app_icon_size));
        } catch (Resources.NotFoundException e) {
            Log.e(LogTags.TAG, "Error in getAppIconSize", e);
            return (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }
        return (int) iconSize;
    }

    /**
     * Display.getSize reports the area available to the app, which can leave out system
     * decorations; getDisplayRealSize below reports the full panel.
     */
    public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size;
    }

    public static Point getDisplayRealSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Looks up the stored InstalledAppInfo for the package/activity pair; returns null when there
     * is no record, otherwise the badged icon.
     */
    public static Drawable getInstalledAppIcon(Context context, String packageName, String activityName) {
        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfoRT(context,packageName,activityName);
        if (appInfo != null) {
            return getBadgedIcon(appInfo,context);
        }
        return null;
    }

    /**
     * Calls the static AppListManagerV.getBadgedIcon(Context, InstalledAppInfo) by reflection;
     * invoke receives null as the target because the method is static.
     */
    public static Drawable getBadgedIcon(InstalledAppInfo app, Context context) {
        try {
            String param = AppListManagerV.EXTRA_PROFILE;
            Method mm = AppListManagerV.class.getMethod("getBadgedIcon", Context.class, InstalledAppInfo.class);
            // Any failure, whether the method is missing or it throws (wrapped as
            // InvocationTargetException), is logged and falls through to the plain icon below.
            return (Drawable) mm.invoke(null, context, app);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getBadgedIcon " + app, e);
        }
        // The fallback returns an unbadged activity or app icon, or the placeholder.
        return getActivityIcon(context, app.getPackageName(), app.getActivityName());
    }

    /**
     * Reads the platform's status_bar_height dimension by name; getIdentifier returns 0 when it is
     * missing, and the method then reports 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Computes darkness as 1 minus the luma-weighted brightness (0.299 R + 0.587 G + 0.114 B over
     * 255) and returns true when darkness is at least 0.48. Pure black gives darkness 1 (true);
     * white gives 0 (false); mid grey 128 gives about 0.498 (true). getContrastTextColor relies on
     * this exact threshold.
     */
    public static boolean isLightColor(int color) {
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        return darkness >= 0.48;
    }

    public static boolean isTouchInsideView(MotionEvent ev, View view) {
        return isTouchInsideView(ev, view, 0);
    }

    public static boolean isTouchInsideView(MotionEvent ev, View view, int iPaddingX) {
        return isTouchInsideWithOffset(ev, view, iPaddingX, 0);
    }

    /**
     * Compares the event's raw screen coordinates with the view's on-screen rectangle, so it works
     * no matter which view receives the event.
     */
    public static boolean isTouchInsideWithOffset(MotionEvent ev, View view, int iPaddingX, int iPaddingY) {
        boolean bHovering = false;
        int[] draggedViewLocation = new int[2];
        view.getLocationOnScreen(draggedViewLocation);
        int draggedViewThumbArrayLeft = draggedViewLocation[0];
        int draggedViewThumbArrayTop = draggedViewLocation[1];
        // The padding only trims the right and bottom edges; the left and top stay at the view's
        // origin.
        int draggedViewThumbLayoutParameterWidth = view.getWidth() - iPaddingX;
        int draggedViewThumbLayoutParameterHeight = view.getHeight() - iPaddingY;
        // Edges are inclusive. Example: a view at screen x=100, width 50, iPaddingX 10 accepts
        // rawX from 100 to 140.
        if ((ev.getRawX() >= draggedViewThumbArrayLeft)
                && (ev.getRawX() <= (draggedViewThumbArrayLeft + draggedViewThumbLayoutParameterWidth))) {
            if (ev.getRawY() >= draggedViewThumbArrayTop
                    && (ev.getRawY() <= (draggedViewThumbArrayTop + draggedViewThumbLayoutParameterHeight - 0))) {
                bHovering = true;
            }
        }
        return bHovering;
    }

    // Dominant axis of the movement from the start point decides the direction
    public static SwipeDirection getSwipeDirection(MotionEvent ev, float startX, float startY) {
        float deltaX = ev.getRawX() - startX;
        float deltaY = ev.getRawY() - startY;
        // When |deltaX| equals |deltaY| the vertical branch wins, and a zero movement reports UP.
        // Example: delta (30, -40) is vertical with negative Y, so UP.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) {
                return SwipeDirection.RIGHT;
            }
            return SwipeDirection.LEFT;
        }
        if (deltaY > 0) {
            return SwipeDirection.DOWN;
        }
        return SwipeDirection.UP;
    }

    /**
     * Colours are applied in an OnShowListener because the dialog window and its buttons exist
     * only once the dialog is shown.
     */
    public static void tintDialogOnShow(androidx.appcompat.app.AlertDialog alertDialog, final int color, final boolean tintText) {
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialog;

                Window window = d.getWindow();
                Rect displayRectangle = new Rect();

                // SRC mode replaces the background's pixels with the solid colour, so the dialog
                // background's own colours do not show through.
                if (window.getDecorView().getBackground()!=null) {
                    window.getDecorView().getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                }

                // Buttons get the primary contrast colour (white or black) and body text gets the
                // secondary grey variant, both chosen from the background by getContrastTextColor.
                if (tintText) {
                    AppDbUtils.setDialogButtonsColor(d, AppDbUtils.getContrastTextColor(color));

                    DialogUtils.setDialogTextColor((Dialog) dialog, AppDbUtils.getContrastTextColor(color, true));
                }

            }
        });
    }

    /**
     * Scales each RGB channel by (1 + fraction), clamps to 0..255 and rounds, keeping alpha.
     * Example: red 200 with fraction -0.4 gives 120; with 0.5 gives 300, clamped to 255.
     */
    public static int adjustColorBrightness(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int)Math.round(Math.min(Math.max(red * (fraction + 1),0), 255));
        green = (int)Math.round(Math.min(Math.max(green * (fraction + 1),0), 255));
        blue = (int)Math.round(Math.min(Math.max(blue * (fraction + 1),0), 255));

        int alpha = Color.alpha(color);
        return Color.argb(alpha,red,green,blue);
    }

    public static int darkenColor(int color, double fraction) {
        return adjustColorBrightness(color, -fraction);
    }

    /**
     * Multiplies the HSV value (brightness) by the factor, leaving hue and saturation; 0 gives
     * black, 1 keeps the colour, and values above 1 brighten.
     */
    public static int darkenColorHsv(int color, float amountDarkenLightenPercent) {
        int darkeneLightenColor;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float amountDarkenLighten = amountDarkenLightenPercent;
        // it's darken so amount will be between 0 and 1
        // (0 = black, 1 = color)
        // to lighten a color, the amount will be greater than 1
        hsv[2] = amountDarkenLighten * hsv[2];
        darkeneLightenColor = Color.HSVToColor(Color.alpha(color), hsv);
        return darkeneLightenColor;
    }

    /**
     * Moves the HSV value toward 1 by scaling its distance from 1: the new value is 1 - amount*(1
     * - V). Amount 0 gives full brightness and 1 leaves the colour unchanged.
     */
    public static int lightenColorHsv(int color, float amountLightenPercent) {
        int darkeneLightenColor;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        float amountLightenHsv = amountLightenPercent;

        // Example: V 0.6 with amount 0.5 gives 1 - 0.5*0.4 = 0.8.
        hsv[2] = 1- (amountLightenHsv * (1 -hsv[2]) );

        darkeneLightenColor = Color.HSVToColor(Color.alpha(color), hsv);

        return darkeneLightenColor;
    }

    /**
     * Composes up to three bitmaps into a canvas the size of resultBitmap: the base shrunk and
     * shifted right, then b1 and b2 each stepped down-left from it. Parts pushed past an edge are
     * clipped. Returns null when resultBitmap is null.
     */
    public static Bitmap stackBitmaps(Bitmap resultBitmap, Bitmap b1, Bitmap b2) {

        if (resultBitmap == null) return null;

        float sizeWrappingOffset = 1.02f;
        float offsetMul = 0;

        // A second bitmap shrinks everything by 1.3 and steps by 30 px.
        if (b1 != null) {
            sizeWrappingOffset = 1.3f;
            offsetMul = 30;
        }

        // A third bitmap overrides the b1 settings: shrink by 1.5, step 15 px.
        if (b2 != null) {
            sizeWrappingOffset = 1.5f;
            offsetMul = 15;
        }



        // The output copies the base's size and config, so the stacked result is never larger than
        // the base.
        Bitmap desBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), resultBitmap.getConfig());

        Canvas comboImage = new Canvas(desBitmap);
        // Example with b1 and b2: arrowGap = round(1.5*15) = 23, so the base is drawn at (23,0),
        // b1 at (8,15) and b2 at (-7,30). With only b1: base at (45,0) and b1 at (15,30).
        int arrowGap = (int) Math.round(1.5 * offsetMul);
        float offsetPx = 0;
        comboImage.translate(arrowGap ,offsetPx);
        int bW = Math.round((float)resultBitmap.getWidth() / sizeWrappingOffset);
        int bH = Math.round((float)resultBitmap.getHeight() / sizeWrappingOffset);
        Bitmap overscaled = Bitmap.createScaledBitmap(resultBitmap, bW,bH, true);

        comboImage.drawBitmap(overscaled, new Matrix(), null);


        // The translation accumulates and is applied even when b1 is null, so b2's position does
        // not depend on whether b1 was given.
        comboImage.translate(-offsetMul, offsetMul);
        if (b1 != null) {
            bW = Math.round((float)b1.getWidth() / sizeWrappingOffset);
            bH = Math.round((float)b1.getHeight() / sizeWrappingOffset);
            overscaled = Bitmap.createScaledBitmap(b1, bW,bH, true);
            comboImage.drawBitmap(overscaled, 0, 0, null);
        }

        comboImage.translate(-offsetMul, offsetMul);
        if (b2 != null) {
            bW = Math.round((float)b2.getWidth() / sizeWrappingOffset);
            bH = Math.round((float)b2.getHeight() / sizeWrappingOffset);
            overscaled = Bitmap.createScaledBitmap(b2, bW,bH, true);
            comboImage.drawBitmap(overscaled, 0, 0, null);
        }

        return desBitmap;
    }

    /**
     * Chooses white or black contrast text for the background and then replaces its alpha with
     * newAlpha (0..1).
     */
    public static int getTextColorWithAlpha(int backgroundColor, double newAlpha) {
	    return withAlpha(AppDbUtils.getContrastTextColor(backgroundColor), newAlpha);
    }

    /**
     * Forces alpha to 255 through withAlpha(color, 1.0).
     */
    public static int makeOpaque (int color) {
        return withAlpha(color, 1.);
    }

    /**
     * Color.rgb always sets alpha to 255, so this gives the same result as makeOpaque by another
     * route.
     */
    public static int stripAlpha(int color) {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int invertColor(int color) {
        // Each channel is mirrored around 255 and the alpha is kept, so white becomes black.
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    /**
     * Null means "no colour chosen"; any integer, including 0 (transparent black), counts as set.
     */
    public static boolean isColorSet(Integer color) {
        return color != null;
    }

    /**
     * True when the schedule is enabled and the current local time of day falls between
     * PrefsManager.nightTimeStart and nightTimeEnd (milliseconds from midnight). A start later
     * than the end means the window runs past midnight.
     */
    public static boolean isScheduleActive(boolean scheduleEnabled) {
        // Time of day is milliseconds since local midnight, the same unit as the stored schedule
        // bounds.
        if (!scheduleEnabled) return false;
        java.util.Calendar now = java.util.Calendar.getInstance();
        long timeOfDay = ((now.get(java.util.Calendar.HOUR_OF_DAY) * 60L + now.get(java.util.Calendar.MINUTE)) * 60L
                + now.get(java.util.Calendar.SECOND)) * 1000L + now.get(java.util.Calendar.MILLISECOND);
        long start = PrefsManager.nightTimeStart;
        long end = PrefsManager.nightTimeEnd;
        // Example: start 79,200,000 (22:00) and end 21,600,000 (06:00) take the wrap-around
        // branch, so 23:00 and 05:00 are active and 12:00 is not. Equal start and end give an
        // empty window.
        if (start <= end) {
            return timeOfDay >= start && timeOfDay < end;
        }
        return timeOfDay >= start || timeOfDay < end;
    }

    public static int shadeColor(int color) {
        // Same shading as the tag tint in the detail screen: the colour darkened by 0.4.
        return darkenColor(color, 0.4f);
    }

    /**
     * Replaces the top byte of the colour with alpha; alpha is expected in 0..255.
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * newAlpha is a 0..1 fraction, scaled to 255 and truncated rather than rounded: 0.6 gives 153
     * and 0.2 gives 51.
     */
    public static int withAlpha(int color, double newAlpha) {
        int alpha = (int)(newAlpha * 255.);
        return withAlpha(color, alpha);
    }

    /**
     * Scales to a size x size square with filtering, so a non-square source is stretched; a null
     * source returns null.
     */
    public static Bitmap scaleBitmap(Bitmap originalBitmap, int size) {
        if (originalBitmap == null) return null;
        Bitmap bitmapResized = Bitmap.createScaledBitmap(originalBitmap, size, size, true);
        return bitmapResized;
    }

    /**
     * The int overload of dpToPx is used here and the float overload in scaleBitmapDp; both round
     * to the nearest pixel.
     */
    public static Bitmap scaleBitmapDip(Context context, Bitmap originalBitmap, int dip) {
        return scaleBitmap(originalBitmap,AppDbUtils.dpToPx(context,dip));
    }

    public static Bitmap scaleBitmapDp(Context context, Bitmap originalBitmap, float dp) {
        return scaleBitmap(originalBitmap,AppDbUtils.dpToPx(context, dp));
    }

    /**
     * Targets the larger of the launcher's and the framework's icon size from getAppIconSize.
     */
    public static Bitmap scaleBitmapToAppIconSize(Context context, Bitmap originalBitmap) {
	    return AppDbUtils.scaleBitmap(originalBitmap,AppDbUtils.getAppIconSize(context));
    }

    /**
     * Redraws the base at its own size and overlays b1 stretched to exactly the same width and
     * height, so b1's aspect ratio is not kept.
     */
    public static Bitmap mergeBitmaps(Bitmap resultBitmap, Bitmap b1) {
        Bitmap desBitmap = Bitmap.createBitmap(resultBitmap.getWidth(),  resultBitmap.getHeight(), resultBitmap.getConfig());
        Matrix matrix = new Matrix();
        Canvas canvas = new Canvas(desBitmap);
        Bitmap overscaled;

        overscaled = Bitmap.createScaledBitmap(resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight(), true);
        canvas.drawBitmap(overscaled, matrix, null);

        if (b1 != null) {
            overscaled = Bitmap.createScaledBitmap(b1, resultBitmap.getWidth() , resultBitmap.getHeight(), true);
            canvas.drawBitmap(overscaled, 0, 0, null);
        }
        return desBitmap;
    }

    /**
     * Returns white or black (or the lighter or darker grey when secondary) according to
     * isLightColor. Because isLightColor is true for dark backgrounds, black gives white text and
     * white gives black text.
     */
    public static int getContrastTextColor(int colorBack, boolean secondary) {
        int textColor = AppDbUtils.isLightColor(colorBack) ? Color.WHITE : Color.BLACK;
        if (secondary) {
            textColor = AppDbUtils.isLightColor(colorBack) ? Color.parseColor("#DDDDDD") : Color.parseColor("#333333");
        }
        return textColor;
    }

    public static int getContrastTextColor(int colorBack) {
        return AppDbUtils.getContrastTextColor(colorBack, false);
    }

    /**
     * Divides by display density and rounds to the nearest int. Example: 100 px at density 2.75 is
     * 36.36, giving 36.
     */
    public static int pxToDp(Context context, int px) {
        int dp = Math.round(px / context.getResources().getDisplayMetrics().density);
        return dp;
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so sp results follow the font-size
     * setting; the dp helpers use plain density.
     */
    public static float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int pxToDpRounded(Context context, int px) {
        return AppDbUtils.pxToDp(context,px);
    }

    /**
     * Example: 48 dp at density 2.75 gives 132 px.
     */
    public static int dpToPx(Context context, int dp) {
        int px = Math.round(dp * context.getResources().getDisplayMetrics().density);
        return px;
    }

    public static int dpToPxCompat(Context context, int dp) {
        return AppDbUtils.dpToPx(context,dp);
    }

    /**
     * Float overload for fractional dp values; the result is rounded the same way as the int
     * version.
     */
    public static int dpToPx(Context context, float dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    public static float spToPx(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Each button is coloured only if the dialog has it, since getButton returns null for buttons
     * never set; call after show().
     */
    public static void setDialogButtonsColor(androidx.appcompat.app.AlertDialog dlg, int txtColor) {
        try {
            if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(txtColor);
            if (dlg.getButton(DialogInterface.BUTTON_NEUTRAL) != null)
                dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(txtColor);
            if (dlg.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(txtColor);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showConfirmDeleteFolderItem", e);
        }
    }

    /**
     * Walks children from last to first. Nested groups are always entered, and skipTag only
     * exempts individual ImageViews whose tag equals it.
     */
    public static void tintImageViewsRecursive(ViewGroup parentView, int color, String skipTag) {
        final int childCount = parentView.getChildCount();

        for (int i = childCount - 1; i >= 0; i--) {
            final View child = parentView.getChildAt(i);

            // ViewGroup is tested first, so an ImageView subclass that is also a ViewGroup would
            // be recursed into instead of tinted.
            if (child instanceof ViewGroup) {
                tintImageViewsRecursive((ViewGroup) child, color, skipTag);
            } else if (child instanceof ImageView && (skipTag == null ||
                    !AppUtils.equalsObject(skipTag, child.getTag()))) {
                Log.v(LogTags.TAG, String.format("BitmapUtils.recursiveLoopChildrenImageView: "));
                ((ImageView)child).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Unlike tintImageViewsRecursive, a ViewGroup tagged with skipTag is skipped together with its
     * whole subtree.
     */
    public static void setTextColorRecursive(ViewGroup parentView, int color, String skipTag) {
        final int childCount = parentView.getChildCount();

        for (int i = childCount - 1; i >= 0; i--) {
            final View child = parentView.getChildAt(i);

            if (child instanceof ViewGroup) {
                // SwitchCompat is itself a TextView subclass, so a matching switch is handled by
                // both checks below with the same colour.
                if (skipTag == null || !AppUtils.equalsObject(skipTag, child.getTag()))
                    setTextColorRecursive((ViewGroup) child, color, skipTag);
            } else {
                if (child instanceof TextView  && (skipTag == null ||
                        !AppUtils.equalsObject(skipTag, child.getTag())))
                    ((TextView)child).setTextColor(color);

                if (child instanceof SwitchCompat  && (skipTag == null ||
                        !AppUtils.equalsObject(skipTag, child.getTag())))
                    ((SwitchCompat)child).setTextColor(color);
            }
        }
    }

    /**
     * Collects every TextView under lay, depth first. When txtColor is non-null each one is
     * recoloured along the way, so one pass both recolours and gathers the views.
     */
    public static HashSet findTextViews(ViewGroup lay, Integer txtColor) {
        HashSet out = new HashSet<>();

        for (int i = 0; i < lay.getChildCount(); i++) {
            View child = lay.getChildAt(i);
            // The TextView test comes before the ViewGroup test, so a TextView is never descended
            // into.
            if (child instanceof TextView) {
                if (txtColor!=null) ((TextView)child).setTextColor(txtColor);
                out.add((TextView)child);
            } else if (child instanceof ViewGroup) {
                out.addAll(findTextViews((ViewGroup) child, txtColor));
            }
        }
        return out;
    }

    public static Bitmap decodeBitmap(byte[] data) {
        return decodeBitmap(data, -1);
    }

    /**
     * A negative size skips scaling (decodeBitmap(data) passes -1); any size of 0 or more scales
     * to a size x size square.
     */
    public static Bitmap decodeBitmap(byte[] data, int size) {
       if (data == null) return null;

       Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
       if (size >= 0) return Bitmap.createScaledBitmap(bitmap, size, size, true);

       return bitmap;
    }

    /**
     * Passes no resources, so a null bitmap returns null straight away.
     */
    public static byte[] bitmapToPng(Bitmap bitmap, int maxSize) {
        return encodeBitmapToPng(bitmap, null, -1, maxSize);
    }

    /**
     * With a null bitmap the resource id is decoded instead. Because the check below requires an
     * id above 0, an id of 0 leaves bitmap null; compress then throws, the catch prints it and
     * null is returned.
     */
    public static byte[] encodeBitmapToPng(Bitmap bitmap, Resources rs, int drawableResId, int maxSize) {
        if (bitmap == null && (rs == null || drawableResId == -1)) return null;

        if (bitmap == null && rs != null && drawableResId > 0)
            bitmap = BitmapFactory.decodeResource(rs,drawableResId);

        byte[] result = null;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless and the platform ignores the quality argument for it, so maxSize has
            // no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, maxSize, stream);
            result = stream.toByteArray();
        } catch (Exception e) { e.printStackTrace(); }

        return result;
    }

    public static String saveAppIconToCache(Context context, InstalledAppInfo shorty) {
        return saveAppIconToCache(context, shorty.getPackageName(),shorty.getActivityName());
    }

    /**
     * Passing a null bitmap makes the four-argument overload render the activity or app icon
     * itself.
     */
    public static String saveAppIconToCache(Context context, String packageName, String activityName) {
	    return saveAppIconToCache(context, packageName, activityName,null);
    }

    //TODO: se l'activity è vuota, in realtà non si sta salvando l'icona dell'activity ma quella dell'intera app
    public static String saveAppIconToCache(Context context, String packageName, String activityName, Bitmap bitmap) {
        String result;
        if (bitmap == null) {
            bitmap = getActivityIconBitmap(context, packageName, activityName);
        }
        File dirBitmaps = AppFileUtils.getAppIconsDir(context);

        // The same name is rebuilt by deleteAppIconFromCache, so both must keep using
        // AppFileUtils.buildPngName with the same arguments.
        File imgPath = new File(dirBitmaps, AppFileUtils.buildPngName(packageName, activityName));

        try {
            FileOutputStream fos;
            fos = new FileOutputStream(imgPath);
            // If the icon could not be produced the bitmap is null, and this throws into the
            // catch, returning null.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            result = imgPath.getPath();
        } catch (Throwable e) {
            Log.e(LogTags.TAG, "Error in saveAppIconToCache", e);
            result = null;
        }

        if (result!=null) {
            try {
                // The path stays the same across saves, so Picasso's memory cache entry for it is
                // cleared so the next load reads the new file.
                Picasso.with(context).invalidate(result);
            } catch (Throwable e) {
                Log.e(LogTags.TAG, "Error in saveAppIconToCache", e);
            }
        }
        return result;
    }

    // Prefix made of the category value and, when given, the name
    public static String getIconFileNamePrefix(String name, IconCategory category) {
        // Uses the category's explicit value, not its ordinal. Example: TAG with name "Work" gives
        // "2_" plus the sanitised name, and TAG with an empty name gives "2_ICO".
        if (!AppUtils.isNullOrEmpty(name)) {
            return String.valueOf(category.value) + "_" + AppFileUtils.sanitizeFileName(name);
        }
        return String.valueOf(category.value) + "_ICO";
    }

    /**
     * Each call creates a new file: createTempFile adds a random number between the prefix and
     * ".png" in the bitmaps directory. The full path is returned, or null on failure.
     */
    public static String saveIconBitmap(Context context, Bitmap bitmap, IconCategory category, String name) {
        String result;
        try {
            // createTempFile needs a prefix of at least three characters; both forms from
            // getIconFileNamePrefix carry the value and an underscore plus at least one more
            // character.
            File imgFile = File.createTempFile(getIconFileNamePrefix(name, category), ".png", getIconCacheDir(context));
            FileOutputStream fos = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            result = imgFile.getPath();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in saveAppIconToCache", e);
            result = null;
        }
        return result;
    }

    /**
     * Returns an empty string, not null, for a null bitmap; the PNG bytes are encoded with
     * Base64.DEFAULT to match decodeBase64Bitmap.
     */
    public static String bitmapToBase64(Bitmap ico) {
        if (ico == null) return "";
        String encodedImage = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ico.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] byteArray = baos.toByteArray();
        encodedImage = Base64.encodeToString(byteArray, 0);
        return encodedImage;
    }

    /**
     * The boolean result of delete is ignored, so a missing file is not an error.
     */
    public static void deleteAppIconFromCache(Context context, String packageName, String activityName) {
	    new File(AppFileUtils.getAppIconsDir(context),
			    AppFileUtils.buildPngName(packageName, activityName)).delete();
    }

    /**
     * Applies the remembered icon pack to a single app. Nothing happens when no pack is saved or
     * the saved pack is no longer among the installed themes.
     */
    public static void applyCurrentIconPack(Context context, InstalledAppInfo shorty) {
        // Defaults to an empty string, so a missing preference reads as "no icon pack".
        String currentIconPack = (String) PrefsManager.getInternalPref(context, "CURRENT_ICONPACK", "");
        if (!AppUtils.isNullOrEmpty(currentIconPack)) {
        	final HashMap<String,IconPackUtils.ThemeInfo> themes =
			        IconPackUtils.getInstance(context).getThemes(true);
		        if ((themes.size() > 0) &&
		                themes.containsKey(currentIconPack)) {

			        applyIconPackToApp(context,	themes.get(currentIconPack), shorty);
		        }
        }
    }

    /**
     * File.delete removes a directory only when it is empty, so this has no effect while icons
     * remain in it.
     */
    public static void deleteCacheDir(Context context) {
	    File fil = AppFileUtils.getAppIconsDir(context);
	    fil.delete();
    }

    /**
     * Deletes only the direct children, then the directory, which is removed only if all of them
     * (including any subdirectory) were removed.
     */
    public static void clearIconCache(Context context) {
	    for (File file: AppFileUtils.getAppIconsCacheDir(context).listFiles()) {
		    file.delete();
	    }
	    AppFileUtils.getAppIconsCacheDir(context).delete();
    }

    /**
     * Shows a spinner of available icon packs. Choosing the default theme leads to a reset, and
     * any other pack leads to the confirmation dialog. With no packs it shows a toast and returns.
     */
    public static void showIconPackChooser(final ContextWrapper context, final ThemeUtils.ThemeAttributes theme,
                                           final ArrayList<InstalledAppInfo> shorties, final boolean finishOnCancel) {
        final HashMap<String,IconPackUtils.ThemeInfo> themes = IconPackUtils.getInstance(context).getThemes(true);
        if ((themes == null) || (themes.size() == 0)) {
            Toast.makeText(context, R.string.no_icon_pack_available, Toast.LENGTH_SHORT).show();
            return;
        }

        View rowView = LayoutInflater.from(context).inflate(R.layout.dialog_choose_icon_pack, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(rowView);
        final AlertDialog dlg = builder.create();

        final AppCompatSpinner spinner = (AppCompatSpinner) rowView.findViewById(R.id.spinIconPacks);
        // The adapter's items are Map.Entry<String, ThemeInfo>, keyed by the icon pack's package
        // name, which the OK handler relies on when casting the selection.
        IconEntryAdapter iconEntryAdapter = new IconEntryAdapter(context, themes, true);
        spinner.setAdapter(iconEntryAdapter);

        dlg.setCanceledOnTouchOutside(false);
        dlg.setMessage(context.getString(R.string.choose_icon_pack));

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map.Entry<String,IconPackUtils.ThemeInfo> entry = (Map.Entry<String, IconPackUtils.ThemeInfo>) spinner.getSelectedItem();
                if (IconPackUtils.isDefaultTheme(entry.getValue())) {
                    confirmResetIcons(context, shorties);
                } else {
                    String selected = entry.getKey();
                    // The chooser always opens the confirmation with finishOnCancel false,
                    // whatever value it was given.
                    showConfirmIconPackDialog(context, theme, selected, shorties, false);
                }
                dialog.dismiss();
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
        // The buttons are coloured after show() because getButton returns null before the dialog
        // is created. A null theme falls back to ThemeUtils.textColorPrimary.
        try {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((theme!=null) ? theme.textColorPrimary :ThemeUtils.textColorPrimary);
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((theme!=null) ? theme.textColorPrimary :ThemeUtils.textColorPrimary);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showEditTagDialog", e);
        }
    }


    /**
     * packageName is the icon pack's package; its label and icon are shown in the layout so the
     * user sees which pack will be applied.
     */
    public static void showConfirmIconPackDialog(final ContextWrapper context, ThemeUtils.ThemeAttributes theme,
                                                 final String packageName, final ArrayList<InstalledAppInfo> shorties, final boolean finishOnCancel) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(context);
        final AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);


        View rowView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_iconpack, null);
        final AppCompatCheckBox chkAll = (AppCompatCheckBox) rowView.findViewById(R.id.chkNotLaunchable);
        dlg.setView(rowView);


        dlg.setIcon(R.mipmap.ic_launcher);

        dlg.setTitle(context.getString(R.string.confirm_apply_iconpack));
        dlg.setMessage("\n" + context.getString(R.string.confirm_apply_iconpack_msg));

        try {
            // If the pack cannot be found, the error is logged and the dialog still appears
            // without its name and icon.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            String appName = ai.loadLabel(context.getPackageManager()).toString();

            TextView txtPackName = (TextView) rowView.findViewById(R.id.txtPackName);
            txtPackName.setText(appName);

            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            ImageView imgPackIcon = (ImageView) rowView.findViewById(R.id.imgPackIcon);
            imgPackIcon.setImageDrawable(icon);

        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in applyIconPack", e);
        }

        // The checked box becomes allApps, which matters only when shorties is null: all installed
        // apps instead of only launchable ones.
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyIconPackAsync(context, packageName, shorties, chkAll.isChecked(), finishOnCancel);
                // The preference is saved as soon as OK is pressed, while the background work may
                // still be running or may fail.
                PrefsManager.saveInternalPref(context, "CURRENT_ICONPACK", packageName);
                dialog.dismiss();
            } });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnCancel && (context instanceof Activity)) {
                    ((Activity) context).setResult(Activity.RESULT_CANCELED);
                    ((Activity)context).finish();
                }
            } });

        // Dismissing by back does the same as Cancel, so an activity launched just to pick a pack
        // closes with RESULT_CANCELED.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (finishOnCancel && (context instanceof Activity)) {
                ((Activity) context).setResult(Activity.RESULT_CANCELED);
                ((Activity)context).finish();
            }
        }
    });
        dlg.show();

        try {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((theme!=null) ? theme.textColorPrimary :ThemeUtils.textColorPrimary);
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((theme!=null) ? theme.textColorPrimary :ThemeUtils.textColorPrimary);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showEditTagDialog", e);
        }
    }

    /**
     * Asks before resetting icons. On OK the remembered icon pack is cleared so
     * applyCurrentIconPack stops theming new apps, and the icons are reset.
     */
    public static void confirmResetIcons(final ContextWrapper context, final ArrayList<InstalledAppInfo> shorties) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(context);
        final AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);

        dlg.setMessage(context.getString(R.string.confirm_reset_icons));

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager.removeInternalPref(context, "CURRENT_ICONPACK");

                resetIconsAsync(context, shorties);

                dialog.dismiss();
            } });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            } });

        dlg.show();
    }

    /**
     * Shows a progress dialog, resets icons on a background thread and reports the outcome on the
     * UI thread. A null list means all installed apps from the database.
     */
    public static void resetIconsAsync(final ContextWrapper context, final ArrayList<InstalledAppInfo> iconToReset) {
        final Dialog mPd = new ProgressDialog(context);
        ((ProgressDialog)mPd).setMessage(context.getString(R.string.almost_done));
        mPd.show();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    List<InstalledAppInfo> listToReset = iconToReset;

                    if (listToReset == null) {
                        listToReset = DatabaseHelper.getAllInstalledAppsInfo(context, false);
                    }

                    for (InstalledAppInfo shorty : listToReset) {
                        // Uninstalled entries are skipped because they have no package to take a
                        // stock icon from.
                        if (!shorty.isUninstalled()) {
                            AppListManager.resetIcon(context, shorty);
                        }
                    }
                } catch (SQLException e) {
                    // Only SQLException is turned into a false result; other exceptions are not
                    // caught here.
                    Log.e(LogTags.TAG, "Error in resetIcons", e);
                    return false;
                }
                return true;
            }

            // Runs on the UI thread; dismissing is guarded because the dialog's window may already
            // be gone if the activity closed.
            protected void onPostExecute(Boolean result) {
                try { if (mPd!=null) mPd.dismiss(); } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onPostExecute",e);
                }

                if (result) {
                    // A fixed package string is passed, so listeners refresh without a real
                    // package behind the change.
                    AppSettings.notifyAppChangedByPackage(context, "dummy");
                    Toast.makeText(context, R.string.action_done, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
                }
            };

        }.execute();
    }

    /**
     * Same progress-dialog and AsyncTask pattern as resetIconsAsync, but any Throwable gives a
     * false result. The caller activity's result is set either way and it is finished when
     * finishOnDone is true.
     */
    public static void applyIconPackAsync(final ContextWrapper context, final String packageName,
                                          final ArrayList<InstalledAppInfo> iconToReset,
                                          final boolean allApps, final boolean finishOnDone) {
        final Dialog mPd = new ProgressDialog(context);
        ((ProgressDialog)mPd).setMessage(context.getString(R.string.almost_done));
        mPd.show();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final HashMap<String,IconPackUtils.ThemeInfo> themes =
							IconPackUtils.getInstance(context).getThemes(true);

	                // The theme list is read again on the background thread, so a pack removed
	                // since the dialog opened gives a false result.
	                if ((themes.size() <= 0) || (!themes.containsKey(packageName))) return false;

	                IconPackUtils.ThemeInfo data = themes.get(packageName);

                    List<InstalledAppInfo> listToReset = iconToReset;

                    // An explicit list always wins; allApps only picks which database query fills
                    // a null list.
                    if (listToReset == null) {
                        if (allApps) {
                            listToReset = DatabaseHelper.getAllInstalledAppsInfo(context, false);
                        } else {
                            listToReset = DatabaseHelper.getAllLaunchableAppsInfo(context);
                        }
                    }

                    for (InstalledAppInfo shorty : listToReset) {
                        applyIconPackToApp(context, data, shorty);
                    }

                } catch (Throwable e) {
                    Log.e(LogTags.TAG, "Error in doInBackground",e);
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
                try { if (mPd!=null) mPd.dismiss(); } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onPostExecute dialog not attached",e);
                }
                if (result) {
                    if (context instanceof Activity) ((Activity)context).setResult(Activity.RESULT_OK);
					AppSettings.notifyAppChangedByPackage(context, "dummy");
                    Toast.makeText(context, R.string.action_done, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show();
                    if (context instanceof Activity) ((Activity)context).setResult(Activity.RESULT_CANCELED);
                }
                // Finishing is independent of success, so an activity opened for picking closes
                // after a failure too, with RESULT_CANCELED set just above.
                if (context instanceof Activity && finishOnDone) {

                    ((Activity)context).finish();
                }
            };

        }.execute();
    }

    /**
     * Gets a pack bitmap for one app and stores it as the custom icon, updating the database only
     * when a bitmap was obtained. Failures are logged and leave the entry as it was.
     */
    public static void applyIconPackToApp(Context context, IconPackUtils.ThemeInfo data,
                                          InstalledAppInfo shorty) {
        Bitmap bitmap = null;
        Bitmap loadedBmp = null;
        try {
            // Installed entries get their icon reset first, before the icon path is read below, so
            // the pack is applied on top of that state rather than on an earlier themed icon.
            if (!shorty.isUninstalled())
                shorty.resetAppIcon(context);

            if (!AppUtils.isNullOrEmpty(shorty.getAppIconPath())) {
                try {
                    loadedBmp = BitmapFactory.decodeFile(shorty.getAppIconPath());
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in doInBackground", e);
                }
            }
            // The bitmap decoded from the stored icon path is what getIconOrDefault receives as
            // its fallback; it stays null when the path is empty or unreadable.
            bitmap = data.getIconOrDefault(shorty.getPackageName(), loadedBmp);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in doInBackground",e);
        }

        if (bitmap != null) {
            shorty.setCustomAppIcon(bitmap, context);
            DatabaseHelper.updateInstalledAppInfoLight(context, shorty);
        }
    }


    public static Bitmap createShapedIcon(Context context, Bitmap ico, IconShape targetShape) {
        return createShapedIconSized(context, ico, targetShape, null, null);
    }

    public static Bitmap createShapedIconSized(Context context, Bitmap ico, IconShape targetShape, Integer frameDp, Integer realDp) {
        return createShapedIconFull(context, ico, targetShape, frameDp, realDp, false);
    }

    /**
     * Draws the icon at 58 dp in the centre of a 106 dp rounded-rect frame, then adds a faint
     * circle. Example at density 2: a 212 px frame and a 116 px image placed at (48,48).
     */
    public static Bitmap createFramedIcon(Context context, Bitmap ico) {
        int size = 36;
        Bitmap bmFrame = scaleBitmapDip(context,BitmapFactory.decodeResource(context.getResources(), R.mipmap.shape_round_rect),106);
        Bitmap realImage = scaleBitmapDip(context,ico, 58);

        Canvas c = new Canvas(bmFrame);

        int x = (bmFrame.getWidth() - realImage.getWidth()) / 2;
        int y = (bmFrame.getHeight() - realImage.getHeight()) / 2;
        c.drawBitmap(realImage, x,y, null);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.LTGRAY);
        // An alpha of 1 out of 255 makes the light grey outline barely visible.
        p.setAlpha(1);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);

        // The centre uses the width for both coordinates, which matches the middle only because
        // the scaled frame is square; the radius is 36 dp minus one pixel.
        c.drawCircle(bmFrame.getWidth()/2,bmFrame.getWidth()/2, AppDbUtils.dpToPx(context,size) - 1, p);

        return bmFrame;
    }

    /**
     * Clips the icon to a mask and centres it on a matching frame. Circle shapes pick the flat
     * frame and mask variants whenever frameDp is given, and rounded-rect shapes ignore that
     * choice.
     */
    public static Bitmap createShapedIconFull(Context context, Bitmap ico, IconShape targetShape, Integer frameDp, Integer realDp, boolean useCardStyle) {
        // Mask out the source image

        Bitmap frame = BitmapFactory.decodeResource(context.getResources(),
                (targetShape == IconShape.CIRCLE) ? ((frameDp == null) ? R.mipmap.shape_round : R.mipmap.shape_round_flat) : R.mipmap.shape_round_rect);
        // Defaults to a 108 dp frame; scaleBitmapDip makes it a square of that many pixels after
        // density conversion.
        Bitmap bmFrame = scaleBitmapDip(context,frame, (frameDp==null) ? 108 : frameDp);

        // The image defaults to 72 dp; the two extra dp added next make it slightly larger than
        // the nominal size.
        if (realDp == null) realDp = 72;

        realDp = realDp + 2;
        Bitmap realImage = scaleBitmapDip(context,ico, realDp);

        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), (targetShape == IconShape.CIRCLE) ?
                ((frameDp==null) ? R.mipmap.mask_round : R.mipmap.mask_round_flat) : R.mipmap.mask_round_rect);
        // extractThumbnail centre-crops and scales the mask to exactly the image's pixel size, so
        // the mask lines up with the image at (0,0).
        mask = ThumbnailUtils.extractThumbnail(mask, realImage.getWidth(), realImage.getHeight());

        Bitmap result = Bitmap.createBitmap(realImage.getWidth(), realImage.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cirBmp = new Canvas(result);
        // The mask is drawn first so its alpha defines the shape; SRC_IN then keeps the icon's
        // pixels only where the mask is opaque.
        cirBmp.drawBitmap(mask, 0, 0, null);

        Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRect.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cirBmp.drawBitmap(realImage, 0, 0, paintRect);

        Canvas c = new Canvas(bmFrame);

        // Centres the masked image; with defaults at density 2 the frame is 216 px and the image
        // 148 px, placed at (34,34).
        int x = (bmFrame.getWidth() - result.getWidth()) / 2;
        int y = (bmFrame.getHeight() - result.getHeight()) / 2;
        c.drawBitmap(result, x,y, null);

        // Card style shrinks the finished icon by 1.2, e.g. 216 px to 180 px.
        if (useCardStyle) bmFrame = Bitmap.createScaledBitmap(bmFrame, (int) Math.round(bmFrame.getWidth() / 1.2f),
                                                    (int) Math.round(bmFrame.getHeight() / 1.2f),true);

        return bmFrame;
    }

    /**
     * Adaptive icons are masked by the launcher to a central part of the canvas, and the framed
     * icon keeps its 58 dp content in the centre of a 106 dp frame.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Icon createAdaptiveIcon(Context context, Bitmap ico) {
        return Icon.createWithAdaptiveBitmap(createFramedIcon(context,ico));
    }


    /**
     * The numeric values are what getIconFileNamePrefix writes into file names; they differ from
     * declaration order (SHORTCUT is 1, TAG is 2), so a new entry needs an explicit unused value.
     */
    public static enum IconCategory {
        APP(0), TAG(2), SHORTCUT(1), MASTER_SHORTCUT(3), FOLDER(4), WALLPAPER(5), CUSTOM(6), FOLDER_WIDGET(7);

        private final int value;
        private IconCategory(int value) { this.value = value; }
    };


    /**
     * Draws a rounded translucent tile with an outline and places up to four bitmaps in a 2x2
     * grid, each scaled to a square of step pixels and inset by bmpPadding inside its cell.
     */
    public static Bitmap createFolderPreview(final Context context, Bitmap... bitmaps) {
        int step, x, y;

        int w_dp  = 144;
        int padding_dp  = 3;

        // The canvas below is width x width, so the computed height does not affect the output.
        int width=dpToPx(context, w_dp), height=dpToPx(context,(w_dp - (padding_dp * 2))), i=0;
        float stepFloat;

        // Each bitmap takes about 37% of the tile width. Example at density 2: width 288 px, step
        // 106 px.
        stepFloat = width/2.7f; step = (int)stepFloat;
        int bgCol = Color.GRAY;
        float bgAlpha = 0.2f;
        float strokeAlpha = 0.6f;
        int strokeCol = Color.LTGRAY;
        // The spare space in a half cell is split evenly; with the example numbers (144 - 106) / 2
        // gives a 19 px inset.
        int bmpPadding = (width/2) - step;
        bmpPadding = bmpPadding / 2;

        Bitmap desBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas    = new Canvas(desBitmap);
        Paint paint      = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(withAlpha(bgCol, bgAlpha));
        // The corner radius is a quarter of the width, computed in integers (72 px in the
        // example); the fill is grey at alpha 51.
        canvas.drawRoundRect(0, 0, width,  width, width/4,  width/4, paint);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5); paint.setColor(withAlpha(strokeCol, strokeAlpha));
        canvas.drawRoundRect(0, 0, width,  width, width/4,  width/4, paint);

        // At most four bitmaps, laid out in a 2x2 grid
        for (Bitmap bmp : bitmaps) {
            // Bitmaps after the fourth are ignored.
            if (i>=4) break;

            // Index 0 to 3 map to top-left, top-right, bottom-left and bottom-right cells.
            x = (i%2) * (width/2);
            y = (i/2) * (width/2);
            canvas.save();
            canvas.translate(x + bmpPadding, y + bmpPadding);

            // A null bitmap leaves its cell empty but still uses up a position, so later bitmaps
            // keep their places.
            if (bmp != null) {
                Bitmap overscaled = Bitmap.createScaledBitmap(bmp, step, step, true);
                canvas.drawBitmap(overscaled, new Matrix(), null);
            }
            canvas.restore();
            i++;
        }

        return desBitmap;
    }


}
