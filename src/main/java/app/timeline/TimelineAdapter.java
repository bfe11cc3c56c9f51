/*
 * Builds one list row per TimelineItem to draw a vertical timeline. Each row has a segment toward
 * the previous item, a segment toward the next, a dot, an image and text labels. Items can be
 * ordered newest first at construction and again through resort. Sizes stored on items are
 * density-independent values scaled by the screen density, and a color of 0 keeps the layout's
 * default. The date label comes from RelativeTimeFormatter.
 */
package app.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public abstract class TimelineAdapter extends ArrayAdapter {
    /**
     * This is the same list object given to the superclass, so sorting reorders it in place.
     */
    private ArrayList items;

    private Context context;
    private Resources resources;
    private String separator;

    /**
     * When true, the constructor and resort order the items newest first.
     */
    private boolean sorted = false;

    public TimelineAdapter(Context context, int resource, ArrayList items, boolean sorted) {
        super(context, resource, items);

        this.context = context;
        this.resources = context.getResources();
        this.separator = resources.getString(StringRes.andSeparator);

        this.sorted = sorted;

        if (sorted)
            this.items = sortByDate(items);
        else
            this.items = items;
    }

    /**
     * Swaps position i with any later item whose date is equal or newer, so position i ends up
     * holding the newest date. For example, dates Jan, Mar, Feb become Mar, Feb, Jan. Pairs
     * involving a null date are left alone. The list is changed in place and the same object is
     * returned. An empty list, or one whose first element is null, comes back untouched.
     */
    private ArrayList sortByDate(ArrayList arrayList) {
        if (arrayList.size() == 0)
            return arrayList;
        if (arrayList.get(0) == null)
            return arrayList;

        int length =  arrayList.size();

        for (int i = 0; i < length - 1; i++) {
            for (int k = i + 1; k < length; k++)
                if (((TimelineItem) arrayList.get(i)).getDate() != null && ((TimelineItem) arrayList.get(k)).getDate() != null
                        && ((TimelineItem) arrayList.get(i)).getDate().compareTo(((TimelineItem) arrayList.get(k)).getDate()) <= 0) {
                    Collections.swap(arrayList, i, k);
                }
        }
        return arrayList;
    }

    /**
     * Call this after changing the items so the newest-first order holds again; it does nothing
     * when sorting is off.
     */
    protected void resort() {
        if (this.sorted)
            items = sortByDate(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TimelineItem item = (TimelineItem) items.get(position);
        float density;

        LayoutInflater vi;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(ItemLayoutRes.itemLayout, null);

        TextView date = v.findViewById(ViewIds.DATE);
        TextView title = v.findViewById(ViewIds.TITLE);
        TextView subtitle = v.findViewById(ViewIds.SUBTITLE);
        ImageView image = v.findViewById(ViewIds.IMAGE);

        View startLine = v.findViewById(ViewIds.PREVIOUS_LINE);
        View endLine = v.findViewById(ViewIds.CURRENT_LINE);

        // Size values are multiplied by density and rounded with +0.5. For example, a line width
        // of 6 at density 2.75 gives 17 px.
        density = getContext().getResources().getDisplayMetrics().density;

        // The start segment takes the previous item's width and color, and the end segment takes
        // this item's, so neighbouring rows join up. The first row hides its start segment and the
        // last row hides its end segment.
        if(position == 0 && position == items.size() - 1) { //если тут только один элемент
            startLine.setVisibility(View.INVISIBLE);
            endLine.setVisibility(View.INVISIBLE);
        } else if(position == 0) { //если это первый элемент
            int endLineW;
            endLineW = (int)(item.getLineWidth() * density + 0.5f);

            startLine.setVisibility(View.INVISIBLE);
            if (item.getStartColor() != 0)
                endLine.setBackgroundColor(item.getStartColor());
            endLine.getLayoutParams().width = endLineW;
        } else if(position == items.size() - 1) { //если это последний
            int startLineW;
            startLineW = (int)(((TimelineItem) items.get(position - 1)).getLineWidth() * density + 0.5f);

            endLine.setVisibility(View.INVISIBLE);
            if (((TimelineItem) items.get(position - 1)).getStartColor() != 0)
                startLine.setBackgroundColor(((TimelineItem) items.get(position - 1)).getStartColor());
            startLine.getLayoutParams().width = startLineW;
        } else {
            int startLineW, endLineW;
            startLineW = (int)(((TimelineItem) items.get(position - 1)).getLineWidth() * density + 0.5f);
            endLineW = (int)(item.getLineWidth() * density + 0.5f);

            if (item.getStartColor() != 0)
                endLine.setBackgroundColor(item.getStartColor());
            if (((TimelineItem) items.get(position - 1)).getStartColor() != 0)
                startLine.setBackgroundColor(((TimelineItem) items.get(position - 1)).getStartColor());

            endLine.getLayoutParams().width = endLineW;
            startLine.getLayoutParams().width = startLineW;
        }

        // A null date gives an empty label.
        date.setText(RelativeTimeFormatter.formatTimeAgo(resources, item.getDate()));
        if (item.getDateColor() != 0)
            date.setTextColor(item.getDateColor());

        // A missing title or subtitle sets its view to GONE so it takes no space.
        if (item.getTitle() == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(item.getTitle());
            if (item.getTitleColor() != 0)
                title.setTextColor(item.getTitleColor());
        }
        if (item.getSubtitle() == null) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(item.getSubtitle());
            if (item.getSubtitleColor() != 0)
                subtitle.setTextColor(item.getSubtitleColor());
        }
        // Without a bitmap the layout's own image stays, but its size is still set below.
        if (item.getImage() != null) {
            image.setImageBitmap(item.getImage());
        }
        int picSize = (int)(item.getImageSize() * density + 0.5f);
        image.getLayoutParams().width = picSize;
        image.getLayoutParams().height = picSize;

        View dot = v.findViewById(ViewIds.DOT);
        if (item.getDotColor() != 0) {
            // A dot size of -1 makes the dot the same size as the image.
            if (item.getDotSize() == -1) {
                dot.getLayoutParams().width = picSize;
                dot.getLayoutParams().height = picSize;
            }
            else {
                int dotSize = (int)(item.getDotSize() * density + 0.5f);
                dot.getLayoutParams().width = dotSize;
                dot.getLayoutParams().height = dotSize;
            }
            GradientDrawable dotDrawable = (GradientDrawable)dot.getBackground();

            if (dotDrawable != null) dotDrawable.setColor(item.getDotColor());
        } else {
            // With no dot color, the dot's background is removed.
            dot.setBackground(null);
        }

        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
        // Top and bottom margins are each minus half the image size, for example -50 px for a 100
        // px image, which offsets the image's whole height.
        imageParams.setMargins(0, -(picSize / 2), 0, -(picSize / 2));

        return v;
    }
}
