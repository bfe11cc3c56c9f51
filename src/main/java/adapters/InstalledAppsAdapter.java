/*
 * Shows app records stored as JSONObjects in RecyclerView rows with label, version, uninstall date
 * and icon. bind stores the item on the AppViewHolder and reads every field through its getters,
 * which look up a key in that JSONObject and fall back to "0" when the key is absent. Rows whose
 * package is not installed get a struck-through, dimmed name and a visible date, while installed
 * ones have both reset. Row clicks go to an optional ItemClickListener with the holder as data.
 */
package adapters;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import logging.LogTags;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppsAdapter.AppViewHolder> {

    /**
     * Raw list: bind casts each element to JSONObject.
     */
    private final List items;
    private final ItemClickListener listener;

    public InstalledAppsAdapter(List items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_apk, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        bind(holder, position);
    }

    public void bind(final AppViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        // Must be set before any getter runs, since they all read from this object.
        holder.data = (JSONObject) items.get(position);

        holder.nameText.setText(holder.getLabel());
        holder.versionText.setText(holder.getVersion());
        // The date field is parsed as a long of epoch milliseconds; a missing field gives "0",
        // i.e. epoch zero, and a non-numeric value throws NumberFormatException.
        holder.dateText.setText(AppSettings.formatDateTime(new Date(holder.getUninstallDate())));

        // A missing iconUri comes back as "0", not empty, so only a stored value that
        // AppUtils.isNullOrEmpty accepts reaches the placeholder branch.
        if (!AppUtils.isNullOrEmpty(holder.getIconUri())) {
            holder.iconView.setImageURI(Uri.parse(holder.getIconUri()));
            holder.iconView.setAlpha(1f);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_android_black_24dp);
            holder.iconView.setAlpha(0.3f);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(v, holder, position);
            }
        });

        // A missing pname is checked as the package name "0".
        if (!AppListManager.isPackageInstalled(context, holder.getPname())) {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.nameText.setAlpha(0.5f);
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.nameText.setAlpha(1f);
            // INVISIBLE, unlike GONE, keeps the date's layout space so installed and uninstalled
            // rows keep the same layout.
            holder.dateText.setVisibility(View.INVISIBLE);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, Object data, int position);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameText;
        public final TextView versionText;
        public final TextView dateText;
        public final AppCompatImageView iconView;
        /**
         * Replaced on every bind; the getters below read whichever object is current.
         */
        public JSONObject data;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.app_name);
            dateText = (TextView) itemView.findViewById(R.id.uninstall_date);
            versionText = (TextView) itemView.findViewById(R.id.version);
            iconView = (AppCompatImageView) itemView.findViewById(R.id.imgAppIcon);
        }

        // Missing fields fall back to "0"
        private String getField(String fieldName)  {
            // JSONObject.getString throws JSONException for an absent key; that is logged at debug
            // level and this default is returned.
            String ret = "0";
            try {
                ret = data.getString(fieldName);
            } catch (JSONException e) {
                Log.d(LogTags.TAG, "Not found field : " + fieldName);
            }
            return ret;
        }

        public String getLabel() {
            return getField("label");
        }

        public String getVersion() { return getField("version"); }

        public String getIconUri() {
            return getField("iconUri");
        }

        public long getUninstallDate() {
            // Throws NumberFormatException if the stored value is not a whole number.
            return Long.parseLong(getField("uninstall_date"));
        }

        public String getPname() {
            return getField("pname");
        }

        public String getBasename() { return getField("basename"); }
    }
}
