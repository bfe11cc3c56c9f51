package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sa90.onepreference.model.Header;

import java.util.List;

import app.settings.header.LayoutResources;

/**
 * Rows of the header list: icon, title and summary of each header.
 */
public class HeaderListAdapter extends ArrayAdapter<Header> {

    private final LayoutInflater inflater;

    public HeaderListAdapter(Context context, List<Header> headers) {
        super(context, 0, headers);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(LayoutResources.LAYOUT_HEADER_LIST, parent, false);
        Header header = getItem(position);

        ImageView icon = view.findViewById(android.R.id.icon);
        if (header.iconRes != 0) {
            icon.setImageResource(header.iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        TextView title = view.findViewById(android.R.id.title);
        title.setText(header.titleRes != 0 ? getContext().getText(header.titleRes) : header.title);

        TextView summary = view.findViewById(android.R.id.summary);
        CharSequence summaryText = header.summaryRes != 0 ? getContext().getText(header.summaryRes) : header.summary;
        if (!TextUtils.isEmpty(summaryText)) {
            summary.setText(summaryText);
            summary.setVisibility(View.VISIBLE);
        } else {
            summary.setVisibility(View.GONE);
        }
        return view;
    }
}
