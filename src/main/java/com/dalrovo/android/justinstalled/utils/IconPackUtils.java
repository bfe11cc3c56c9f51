/*
 * Loads third-party launcher icon packs and turns their resources into app icons. getThemes finds
 * installed packs by querying two launcher theme intent actions and caches one ThemeInfo per
 * package. A ThemeInfo parses the pack's XML (shader, drawable list, appfilter) in loadAppFilter,
 * which fills the maps and bitmaps that getIcon and composeIcon later read. getIcon first tries an
 * explicit component-to-drawable mapping, then a drawable named after the component, and finally
 * composes the app's own icon onto the pack's background, mask and overlay. A single shared
 * instance holds the Context that every ThemeInfo uses for PackageManager access.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import logging.LogTags;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackUtils
{
    /**
     * Package name meaning "no icon pack": isDefaultTheme compares against this exact value and
     * newTheme assigns it.
     */
    public static String defaultPackage = "android.defaultJJJ";
    /**
     * Package name to ThemeInfo, built by getThemes; null until the first call.
     */
    private HashMap themeCache = null;
    private Context context;
    private static IconPackUtils instance = null;

    /**
     * Lazily creates the shared instance. Each call replaces its context, so ThemeInfo objects
     * created earlier also use the most recent context, because they read the outer field.
     */
    public static IconPackUtils getInstance(Context context) {
        if (instance == null) {
            instance = new IconPackUtils();
        }
        instance.setContext(context);

        return instance;
    }

    /**
     * A null theme counts as default, and so does one whose packageName equals defaultPackage,
     * such as any theme made by newTheme.
     */
    public static boolean isDefaultTheme(ThemeInfo currentExtraIconPack) {
        return currentExtraIconPack == null  ||
        	AppUtils.equals(IconPackUtils.defaultPackage, currentExtraIconPack.packageName);
    }

    /**
     * Builds a placeholder theme with the given label that isDefaultTheme treats as default;
     * loading its filter would look up the resources of defaultPackage.
     */
    public ThemeInfo newTheme(String label) {
        ThemeInfo theme = new ThemeInfo();
        theme.packageName = defaultPackage;
        theme.label = label;
        return theme;
    }

    /**
     * One icon pack plus its parsed contents. It is an inner class, so its methods reach the outer
     * instance's context. All parsed state below stays empty until loadAppFilter runs.
     */
    public class ThemeInfo {
        public String packageName;
        public String label;
        private boolean loaded = false;
        /**
         * Appfilter component string, such as ComponentInfo{pkg/cls}, mapped to a drawable name;
         * the first entry for a component wins.
         */
        private HashMap componentDrawables = new HashMap();
        /**
         * Drawable names listed in the pack's drawable.xml, each stored as both key and value.
         */
        private HashMap drawableNames = new HashMap();
        /**
         * Candidate iconback bitmaps; composeIcon picks one at random on each call.
         */
        private List backgrounds = new ArrayList();
        private Bitmap maskBitmap = null;
        private Bitmap uponBitmap = null;
        private ImageFilterScript.FilterProgram shader = null;
        /**
         * Fraction of the background size that the app icon is scaled to; it stays 1.0 unless
         * appfilter has a parsable scale factor.
         */
        private float scaleFactor = 1.0f;
        private int componentCount = 0;
        private int drawableCount = 0;
        /**
         * The pack's Resources, set by loadAppFilter; loadBitmap needs it set first.
         */
        Resources resources = null;

        /**
         * Builds a themed icon from an app's own icon. With no backgrounds the icon is returned
         * unchanged apart from the optional shader, so mask, overlay and scale apply only when at
         * least one background exists.
         */
        private Bitmap composeIcon(String packageName, Bitmap sourceIcon) {
            Bitmap dstBm = null;
            if (backgrounds.size() == 0) {
                if (shader != null) {
                    return ImageFilterScript.applyScript(sourceIcon, shader);
                }
                return sourceIcon;
            }

	    	// A new Random is used per call, so the same app may get a different background each
	    	// time when the pack supplies several.
	    	int i = new Random().nextInt(backgrounds.size());
	    	Bitmap backgroundBmp = (Bitmap)backgrounds.get(i);
            int w = backgroundBmp.getWidth();
            int h = backgroundBmp.getHeight();
            dstBm = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(dstBm);
            c.drawBitmap(backgroundBmp, 0, 0, null);

            Bitmap dbBitmap = null;
            // The target size is the background size times scaleFactor. For example, a 192x192
            // background with factor 0.8 gives 153.6, which a 153 px icon never equals, so the
            // icon is scaled to (int) 153.6 = 153.
            boolean dbNeedsScaling = sourceIcon.getWidth() != w * scaleFactor || sourceIcon.getHeight() != h * scaleFactor;
            if (dbNeedsScaling)
                dbBitmap = Bitmap.createScaledBitmap(sourceIcon, (int) (w * scaleFactor), (int) (h * scaleFactor), false);
            else
                dbBitmap = Bitmap.createBitmap(sourceIcon);

            if (maskBitmap != null) {
                Bitmap patternBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                Canvas cTemp  = new Canvas(patternBitmap);
                // The icon is centred: a 153 px icon on a 192 px background is offset by
                // (192-153)/2 = 19.
                dbBitmap.setDensity(cTemp.getDensity());
                //1) drawBitmap (canvas)
                cTemp.drawBitmap(dbBitmap, (w - dbBitmap.getWidth()) / 2, (h - dbBitmap.getHeight()) / 2, null);
                // DST_OUT keeps the icon only where the mask is transparent, so opaque mask pixels
                // cut holes in the icon before it is layered onto the background.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                //2) setXFermode(Mode.DST_OUT)
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                //3) drawBitmap (mask)
                cTemp.drawBitmap(maskBitmap, 0, 0, paint);
                //4) drawBitmap (canvas)
                c.drawBitmap(patternBitmap, 0, 0, null);
                //5) setXFermode(null)
                paint.setXfermode(null);
            } else {
                // Without a mask, the icon is drawn straight onto the background at the same
                // centred offset.
                dbBitmap.setDensity(c.getDensity());
                c.drawBitmap(dbBitmap, (w - dbBitmap.getWidth()) / 2, (h - dbBitmap.getHeight()) / 2, null);
            }
            // The iconupon overlay is drawn last, before the shader, so it sits above both
            // background and icon.
            if (uponBitmap != null) {
                c.drawBitmap(uponBitmap, 0, 0, null);
            }
            if (shader != null) {
                return ImageFilterScript.applyScript(dstBm, shader);
            }
            return dstBm;
        }

        /**
         * Returns the pack's drawable names as a new sorted list. It reloads when nothing has been
         * loaded or the list is still empty, so a pack with no drawable.xml is re-parsed on every
         * call.
         */
        public List getEntries() {
            ArrayList entries;

            if (!loaded || drawableNames.values().size() == 0) {
                loadAppFilter();
            }

            entries = new ArrayList(drawableNames.values());
            Collections.sort(entries, AppUtils.getStringComparator());
            return entries;
        }

        /**
         * Resolution order: the appfilter mapping by component, then a drawable named after the
         * component, then composing defaultIcon. It returns null when all of these fail and
         * defaultIcon is null.
         */
        public Bitmap getIcon(String packageName, String className, Bitmap defaultIcon) {
            Bitmap iBmp = null;
            String appFilterKey = null;
            if ( ! loaded) {
                loadAppFilter();
            }

	        PackageManager packageManager = context.getPackageManager();
            String drawableName = null;
            // Without a class name, the package's launch activity stands in for the component; if
            // the package has none, the key stays null.
            if ( ! AppUtils.isNullOrEmpty(className)) {
                appFilterKey = new ComponentName(packageName, className).toString();
                drawableName = (String) componentDrawables.get(appFilterKey);
            } else {
                if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                    appFilterKey = packageManager.getLaunchIntentForPackage(packageName).getComponent().toString();
                }
                drawableName = (String) componentDrawables.get(appFilterKey);
            }
            // A mapped drawable that fails to load as a bitmap falls back to composing
            // defaultIcon, skipping the name-based lookup below.
            if (drawableName != null) {
	            iBmp = loadBitmap( drawableName );
                if ( iBmp == null && defaultIcon != null) {
                    iBmp = composeIcon(packageName, defaultIcon);
                }
                return iBmp;
            }

            //was it a ComponentInfo{packageName/Activity} ?
            if (appFilterKey != null) {
                // Example: ComponentInfo{com.example.app/com.example.app.Main} becomes
                // com_example_app_com_example_app_main, which is the drawable name looked up in
                // the pack.
                int start = appFilterKey.indexOf("{") + 1;
                int end = appFilterKey.indexOf("}", start);
                if (end > start) {
                    appFilterKey = appFilterKey.substring(start, end);
                    appFilterKey = appFilterKey.toLowerCase(Locale.getDefault()).replace(".", "_").replace("/", "_");

                    // the drawable lives in the icon pack, not in the app's package
                    if (resources != null && resources.getIdentifier(appFilterKey, "drawable", ThemeInfo.this.packageName) > 0) {
                        // loadBitmap's result is returned as is, so a drawable that is not a
                        // bitmap yields null here without composing.
                        iBmp = loadBitmap(appFilterKey);
                        return iBmp;
                    }
                }
            }

            //couldn't get icon, compose it then
            if (defaultIcon != null) {
                iBmp = composeIcon(packageName, defaultIcon);
            }

            return iBmp;
        }

        /**
         * Same as getIcon with only a package name, so the launch activity decides the component.
         */
        public Bitmap getIconOrDefault(String compactToken, Bitmap defaultBmp) {
            return getIcon(compactToken, null, defaultBmp);
        }

	    /**
	     * Parses the pack's resources into this ThemeInfo. The maps are only added to, keeping
	     * first entries, so repeated calls add no duplicates; backgrounds is cleared and rebuilt.
	     * loaded becomes true only when every step succeeds, so a missing package or malformed XML
	     * leaves it false and the next getIcon or getEntries tries again.
	     */
	    public void loadAppFilter() {
            int appFilterId;
            XmlPullParser parser;
            PackageManager packageManager = context.getPackageManager();

            try {
                resources = packageManager.getResourcesForApplication( packageName );
                backgrounds.clear();
                int shaderId = resources.getIdentifier("shader", "xml", packageName);
                if (shaderId > 0) {
                    // An xml resource named shader becomes the filter program applied to every
                    // composed icon.
                    shader = ImageFilterScript.parseScript( resources.getXml(shaderId) );
                }

                int drawablesId = resources.getIdentifier("drawable", "xml", packageName);
                if (drawablesId > 0) {
                    parser = resources.getXml(drawablesId);
                    if (parser != null) {
                        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                                String drawable = null;
                                String name = null;
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).equals("drawable")) {
                                        drawable = parser.getAttributeValue(i);
                                        name = drawable;
                                    }
                                }
                                // Name and drawable hold the same value; an item with no drawable
                                // attribute is stored under a null key.
                                if (!drawableNames.containsKey(name)) {
                                    drawableNames.put(name, drawable);
                                    drawableCount++;
                                }
                            }
                        }
                    }
                }

                // Appfilter comes from the pack's xml resources, or failing that from
                // assets/appfilter.xml read as UTF-8; with neither, only the data above is loaded.
                appFilterId = resources.getIdentifier("appfilter", "xml", packageName);
                if (appFilterId > 0) {
                    parser = resources.getXml(appFilterId);
                } else {
                    parser = null;
                    InputStream appfilterStream;
                    // no resource found, try to open it from assets folder
                    try {
                        appfilterStream = resources.getAssets().open("appfilter.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                        parser.setInput(appfilterStream, "utf-8");
                    } catch (IOException e) {
                        parser = null;
                    }
                }

                if (parser != null) {
                    for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("iconback")) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    // Every attribute starting with img counts, so img1, img2 and
                                    // img3 give three backgrounds; names that don't resolve to a
                                    // bitmap are skipped.
                                    if (parser.getAttributeName(i).startsWith("img")) {
                                        String drawable = parser.getAttributeValue(i);
                                        Bitmap iconback = loadBitmap(drawable);
                                        if (iconback != null) backgrounds.add(iconback);
                                    }
                                }
                            } else if (parser.getName().equals("iconmask")) {
                                // Only the first attribute is checked, and it must be named img1.
                                if (parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("img1")) {
                                    String drawable = parser.getAttributeValue(0);
                                    maskBitmap = loadBitmap(drawable);
                                }
                            } else if (parser.getName().equals("iconupon")) {
                                // iconupon accepts img1 or img, but only as its first attribute.
                                if (parser.getAttributeCount() > 0 && (parser.getAttributeName(0).equals("img1") || parser.getAttributeName(0).equals("img"))) {
                                    String drawable = parser.getAttributeValue(0);
                                    uponBitmap = loadBitmap(drawable);
                                }
                            } else if (parser.getName().equals("scale")) {
                                if (parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("factor")) {
                                    try {
                                        // An unparsable factor is ignored and the previous value
                                        // is kept.
                                        scaleFactor = Float.valueOf(parser.getAttributeValue(0));
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            } else if (parser.getName().equals("item")) {
                                String component = null;
                                String drawable = null;
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).equals("component")) {
                                        component = parser.getAttributeValue(i);
                                    } else if (parser.getAttributeName(i).equals("drawable")) {
                                        drawable = parser.getAttributeValue(i);
                                    }
                                }
                                // The first mapping per component wins; later items for the same
                                // component are dropped.
                                if (!componentDrawables.containsKey(component)) {
                                    componentDrawables.put(component, drawable);
                                    componentCount++;
                                }
                            }
                        }
                    }
                }

                // Reached only when nothing above threw.
                loaded = true;
           } catch (PackageManager.NameNotFoundException e) {
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks a name up among the pack's drawables. It returns null when the name is missing,
         * fails to load or is not a BitmapDrawable.
         */
        public Bitmap loadBitmap(String drawable) {
        	Bitmap bitmap = null;
            int id = resources.getIdentifier(drawable, "drawable", packageName);
            if (id > 0) {
        		Drawable bmpDrawable = null;
				try {
					bmpDrawable = resources.getDrawable(id);
				} catch (Resources.NotFoundException e) {
					Log.e(LogTags.TAG, "Error in loadBitmap", e);
					return null;
				}
                if (bmpDrawable instanceof BitmapDrawable) {
            		bitmap = ((BitmapDrawable) bmpDrawable).getBitmap();
                }
            }
            return bitmap;
        }

        /**
         * Like loadBitmap but returns any Drawable type; any exception, including one from a
         * resources field that is still null, gives null.
         */
        public Drawable loadDrawable(String drawable) {
            try {
                int id = resources.getIdentifier(drawable, "drawable", packageName);
                return id > 0 ? resources.getDrawable(id) : null;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in loadDrawable", e);
                return null;
            }
        }

    }

    /**
     * Rebuilds the cache on first use or when force is set; otherwise it returns the same map, so
     * newly installed packs appear only after a forced call.
     */
    public HashMap getThemes(boolean force) {
        if (themeCache == null || force) {
	        themeCache = new HashMap();
            PackageManager pm = context.getPackageManager();
            List themes1 = pm.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            List themes2 = pm.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);

            // A package answering both actions is seen twice, and the later entry replaces the
            // earlier one under the same key.
            List themes = new ArrayList(themes1);
            themes.addAll(themes2);
        	for (Object t : themes) {
                ResolveInfo info = (ResolveInfo)t;
                ThemeInfo theme = new ThemeInfo();

                theme.packageName = info.activityInfo.packageName;
	        	try {
					ApplicationInfo ai = pm.getApplicationInfo(theme.packageName, PackageManager.GET_META_DATA);
	                // Packages whose application info cannot be found are left out of the cache.
	                theme.label = context.getPackageManager().getApplicationLabel(ai).toString();
		            themeCache.put(theme.packageName, theme);
		        } catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	    	}
        }

        return themeCache;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
