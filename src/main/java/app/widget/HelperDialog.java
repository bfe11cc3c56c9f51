/*
 * Shows a grid of settings shortcuts either as two overlay windows added through WindowManager
 * (showAt) or inside an AlertDialog (showAsDialog). A static field remembers the most recently
 * built instance: building a new one removes the previous one's window, and dismissCurrent closes
 * whichever is current. The grid stays empty until a show method calls applyColors or applyTheme,
 * which create a fresh adapter filled from the shortcut registry. Choosing an item starts its
 * intent in a new task, reports the entry's action to the listener and dismisses the menu.
 */
package app.widget;

import app.adapters.SystemCommandAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.folders.SettingsShortcutRegistry;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import logging.LogTags;

public class HelperDialog extends RelativeLayout implements View.OnKeyListener {

    /**
     * Only one instance is tracked at a time; replaced in inflateMenu.
     */
    private static HelperDialog current;

    protected MenuActionListener listener;
    protected GridView gridView;
    protected SystemCommandAdapter adapter;
    protected ImageView backdrop;

    private WindowManager windowManager;
    /**
     * Set only by showAsDialog and cleared by dismiss.
     */
    private AlertDialog dialog;
    /**
     * True after either show method until dismiss runs.
     */
    private boolean showing = false;
    /**
     * Fixed by the constructor used; passed to the adapter only by applyTheme.
     */
    private boolean darkTheme;


    private void inflateMenu(final Context context) {
        // Inflates into this layout, so the findViewById calls below see the menu's views.
        LayoutInflater.from(context).inflate(R.layout.lay_system_settings_menu, this);

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        // The previous instance may not be attached, for example when shown as a dialog, and
        // removeView then throws, so the error is ignored.
        if (current != null) {
            try {
                windowManager.removeView(current);
            } catch (Exception e) {
            }
        }
        current = this;

        gridView = (GridView) findViewById(R.id.menu_grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SettingsShortcutRegistry.SettingsShortcutEntry entry = (SettingsShortcutRegistry.SettingsShortcutEntry) adapter.getItem(position);
                try {
                    Intent intent = entry.createIntent();
                    // Required because the context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (listener != null) {
                        listener.onItemKeySelected(entry.action);
                    }
                    dismissCurrent();
                } catch (Exception e) {
                    // On failure the menu stays open and the shortcut's label is shown in the
                    // toast.
                    Toast.makeText(context, "Unable to launch " + context.getString(entry.labelResId), Toast.LENGTH_SHORT).show();
                    Log.e("MPChart", "Error in onClick", e);
                }
            }
        });
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Each removal is guarded because in dialog mode, or before showAt, neither view is
        // attached to the window manager.
        try {
            windowManager.removeView(HelperDialog.this);
        } catch (Exception ignore) {
        }

        try {
            windowManager.removeView(backdrop);
        } catch (Exception ignore) {
        }

        showing = false;
    }

    public static void dismissCurrent() {
        if (current != null) {
            current.dismiss();
        }
    }

    public boolean isMenuShowing() {
        // Covers both modes: the flag for overlay windows, the dialog's own state otherwise.
        return showing || (dialog != null && dialog.isShowing());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts only to the key-down of Back, so one press closes the menu once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public HelperDialog(Context context, final MenuActionListener listener) {
        // Light variant with no folder settings.
        this(context, false, null, listener);
    }

    /**
     * Each call builds a new adapter with these colors and replaces the grid's current one.
     */
    protected void applyColors(int backColor, int foreColor, int iconFilter, double alpha) {
        View menuContainer = findViewById(R.id.menuContainer);
        menuContainer.setBackgroundColor(backColor);

        adapter = new SystemCommandAdapter(getContext(), false, Integer.valueOf(backColor), Integer.valueOf(iconFilter), Integer.valueOf(foreColor));
        adapter.addAll(SettingsShortcutRegistry.getShortcutEntries(getContext()));
        gridView.setAdapter(adapter);

    }

    protected void applyTheme(ThemeUtils.ThemeAttributes themeAttributes, double alpha) {
        View menuContainer = findViewById(R.id.menuContainer);
        // The dark theme uses the toolbar background and the light one the default background,
        // both with alpha applied.
        int backColor = themeAttributes.darkTheme ? themeAttributes.defaultToolbarBackground : themeAttributes.defaultBackground;
        menuContainer.setBackgroundColor(AppDbUtils.withAlpha(backColor, alpha));

        adapter = new SystemCommandAdapter(getContext(), darkTheme, themeAttributes);
        adapter.addAll(SettingsShortcutRegistry.getShortcutEntries(getContext()));
        gridView.setAdapter(adapter);

    }


    public interface MenuActionListener {
        void onItemKeySelected(String itemKey);
    }

    /**
     * Dark theme, with the given listener.
     */
    public HelperDialog(Context context, FolderSettings folderSettings, final MenuActionListener listener) {
        this(context, true, folderSettings, listener);
    }

    /**
     * Inflation happens here, so an instance replaces the static current one as soon as it is
     * built, not when it is shown.
     */
    private HelperDialog(Context context, boolean useDarkTheme, FolderSettings folderSettings, final MenuActionListener listener) {
        super(context, null);

        this.listener = listener;
        this.darkTheme = useDarkTheme;

        inflateMenu(context);

        showing = false;
    }

    public void showAt(int x, int y, int backColor, int foreColor, int iconFilter, double alpha) {
        WindowManager.LayoutParams windowManagerParams;

        // TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT before it; both need the
        // overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowManagerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowManagerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }

        // x and y are offsets from the screen's top-left corner.
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManagerParams.x = x;
        windowManagerParams.y = y;

        setElevation(20);


        applyColors(backColor, foreColor, iconFilter, alpha);

        // The backdrop fills the screen to catch outside touches; it is not focusable, so the menu
        // window keeps key focus for Back handling.
        WindowManager.LayoutParams backdropParams;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backdropParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            backdropParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        backdrop = new ImageView(getContext());
        // Any touch on the backdrop closes the menu and is consumed.
        backdrop.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                dismiss();
                return true;
            }
        });
        // The backdrop is added first so the menu window sits above it and receives its own
        // touches.
        windowManager.addView(backdrop, backdropParams);
        windowManager.addView(HelperDialog.this, windowManagerParams);
        showing = true;
    }

    public void showAsDialog(Context context, ThemeUtils.ThemeAttributes themeAttributes, double alpha) {
        applyTheme(themeAttributes, alpha);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(HelperDialog.this);

        dialog = builder.show();

        // Replaces the dialog window's default background with the theme's solid color; a failure
        // is logged and the dialog stays open.
        if (themeAttributes != null) {
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeAttributes.defaultBackgroundSolid));
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in show", e);
            }
        }

        showing = true;
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Never consumes a key; Back is handled in dispatchKeyEvent instead.
        return false;
    }
}
