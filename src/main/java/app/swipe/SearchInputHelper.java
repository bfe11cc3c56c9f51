/*
 * Wires a search EditText to the global search filters. A text watcher rejects apostrophes, writes
 * the typed text into SearchFilters and asks the listener to reload the app list. The text goes to
 * the T9 text query when the floating keyboard is showing in T9 mode, and to the name query
 * otherwise. A key listener handles Back, and delete on an empty field. All state lives in the
 * static SearchFilters and PrefsManager fields, so searchModeActive must be set before any input
 * is processed.
 */
package app.swipe;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;

import java.util.regex.Pattern;

import listeners.ActionConfirmListener;

public abstract class SearchInputHelper {

    /**
     * Matches the whole text against a pattern that allows no apostrophe. If one appears anywhere,
     * the last character is deleted, so "bob'" becomes "bob". When this is called from a
     * TextWatcher, the edit re-runs the watchers on the shortened text.
     */
    public static boolean removeLastIfInvalid(Editable editable) {
            String strName = editable.toString();
            int totallength = strName.length();
            if (totallength > 0)
            {
                String target = "[^']*$";
                if (!Pattern.matches(target, strName))
                {
                    editable.delete(totallength-1, totallength);
                    return true;
                }
            }
            return false;
    }

    /**
     * Every callback below does nothing while PrefsManager.searchModeActive is false, and the key listener
     * then consumes every key, Back included.
     */
    public static void attachWatchers(final Context ctx, final FloatingKeyboard keyboard, EditText editText, final ActionConfirmListener listener) {

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable edtbl)
            {
                if(!PrefsManager.searchModeActive)
                    return;

                if(removeLastIfInvalid(edtbl)) {
                    Toast.makeText(ctx, ctx.getString(R.string.character_not_allowed), Toast.LENGTH_SHORT).show();
                }
                else {
                    if (null != keyboard && keyboard.canDisplay() && keyboard.usesT9()) {
                        SearchFilters.currentTextQuery = edtbl.toString();
                    } else {
                        SearchFilters.currentNameQuery = edtbl.toString();
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(!PrefsManager.searchModeActive)
                    return;

                // Non-empty text updates the query and reloads the list. Text that became empty
                // through a deletion (before is non-zero) clears both the name and text queries
                // instead.
                if (s.length()>0) {
                    if (null != keyboard && keyboard.canDisplay() && keyboard.usesT9()) {
                        SearchFilters.currentTextQuery = s.toString();
                    } else {
                        SearchFilters.currentNameQuery = s.toString();
                    }
                    listener.readAppList(false);
                }
                else if (before!=0) {
                    SearchFilters.clearNameAndText();
                    listener.readAppList(false);
                }
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(!PrefsManager.searchModeActive)
                    return true;

                // Back reloads the list and is consumed. Key listeners see both the press and the
                // release, so this runs for each.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.readAppList(false);
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_DEL) {

                    // Delete on an already empty field changes no text, so no watcher fires. The
                    // filters are cleared here instead, and returning false lets the field still
                    // process the key.
                    EditText edtSeach = (EditText)v;
                    if (edtSeach.getText().length()==0) {
                        SearchFilters.clearNameAndText();
                        listener.readAppList(false);
                    }
                }

                return false;
            }
        });
    }
}
