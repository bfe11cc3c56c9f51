/*
 * Adds the same spacing on all four sides of each item, so neighbouring items end up twice the
 * spacing apart and edge items sit one spacing from the parent.
 */
package adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TagSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public TagSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
        outRect.top = spacing;
    }
}
