/*
 * Callback that receives a shortcut result Intent with a count, or a cancellation.
 */
package app.folders;

import android.content.Intent;

public interface ConversionListener extends Refreshable{
    public void onShortcutResult(Intent intent, Integer count);

    void onCancelled();
}
