package callbacks;

import androidx.appcompat.widget.Toolbar;

/**
 * An activity whose toolbar its fragments and delegates use.
 */
public interface ToolbarProvider {

    Toolbar getToolbar();
}
