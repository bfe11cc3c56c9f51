/*
 * Shows a list of app records as RecyclerView rows with name, version, uninstall date and icon.
 * For apps that ChangelogScraper reports as monitored and active, a row also shows the last
 * scraped update date, version and HTML changelog. onCreateViewHolder inflates a row and caches
 * its views in ChangelogViewHolder, and bind then fills those views for one position. Monitoring
 * state is read from ChangelogScraper on every bind rather than kept here, and row clicks, long
 * clicks and the ignore action go to an optional ChangelogListener.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.databridge.GenericAppInfoDto;
import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.squareup.picasso.Picasso;

import logging.LogTags;

import java.util.Date;
import java.util.List;

public class ChangelogAdapter extends RecyclerView.Adapter<ChangelogAdapter.ChangelogViewHolder> {

    /**
     * Raw list: bind casts each element to GenericAppInfoDto, so any other element type throws
     * ClassCastException when that row is bound.
     */
    private final List items;
    /**
     * May be null; every callback checks it before calling it.
     */
    private final ChangelogListener listener;

    public ChangelogAdapter(List items, ChangelogListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ChangelogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_changelog, parent, false);
        return new ChangelogViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ChangelogViewHolder holder, int position) {
        bind(holder, position);
    }

    /**
     * Can also be called directly; onBindViewHolder only delegates here. Most views get their
     * visibility and alpha set in both branches of each check, so a recycled row does not show the
     * previous item's state.
     */
    public void bind(final ChangelogViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        // Kept on the holder so the click listeners, and any listener that receives the holder as
        // data, can read the bound item.
        holder.appInfo = (GenericAppInfoDto) items.get(position);

        holder.nameText.setText(holder.appInfo.appName);
        holder.versionText.setText(holder.appInfo.appVersion);
        // uninstallDate is used as epoch milliseconds by the Date constructor.
        holder.dateText.setText(AppSettings.formatDateTime(new Date(holder.appInfo.uninstallDate)));

        if (!AppUtils.isNullOrEmpty(holder.appInfo.appIconURI)) {
            String url = holder.appInfo.appIconURI.startsWith("http") ? holder.appInfo.appIconURI : "file://" + holder.appInfo.appIconURI;
            Picasso.with(context).load(Uri.parse(url)).into(holder.iconView);
            holder.iconView.setAlpha(1f);
        } else {
            holder.iconView.setImageResource(ThemeUtils.darkTheme ? R.drawable.ic_android_white_18dp : R.drawable.ic_android_black_24dp);
            holder.iconView.setAlpha(0.3f);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder, not the DTO, is passed as data; the listener reads holder.appInfo
                // from it.
                if (listener != null) listener.onItemClick(v,holder,position);
            }
        });

        // Reports the same onItemClick as a plain click and returns true to consume the long
        // press.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onItemClick(v,holder,position);
                return true;
            }
        });

        // Reset to the default icon first; the pending-update branch below may swap it for the
        // snooze icon.
        holder.monitorButton.setImageResource(R.drawable.ic_lightbulb_outline_white_36dp);
        if (ChangelogScraper.isMonitoredAndActive(context, holder.appInfo.appID, true)) {
            holder.monitorButton.setVisibility(View.VISIBLE);
            holder.monitorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a pending update is acknowledged, but onIgnore is called in both cases.
                    if (ChangelogScraper.hasPendingUpdates(context, holder.appInfo.appID)) {
                        ChangelogScraper.acknowledgeUpdate(context, holder.appInfo.appID);
                        Toast.makeText(context, R.string.update_ignored, Toast.LENGTH_SHORT).show();
                    }
                    if (listener != null) listener.onIgnore();
                }
            });
            // Stored data for this app; the date, version and changelog text are filled only when
            // a record is found.
            ChangelogScraper.MonitoredApp app = ChangelogScraper.MonitoredApp.readFromPreference(context, holder.appInfo.appID);
            if (app != null) {
                holder.updateDateText.setText(app.last_date);
                holder.updateVersionText.setText(app.last_ver);
                if (app.changeLog != null) {
                    // Html.fromHtml turns the stored changelog markup into styled text.
                    SpannableString spanned = new SpannableString(Html.fromHtml(app.changeLog));
                    holder.changelogText.setText(spanned);
                }
            }
            // With a pending update the button is fully opaque with the snooze icon, and the Play
            // Store and expand controls appear.
            if (ChangelogScraper.hasPendingUpdates(context, holder.appInfo.appID)) {
                holder.monitorButton.setImageResource(R.drawable.ic_snooze_white_36dp);
                holder.monitorButton.setAlpha(1f);
                holder.playstoreButton.setVisibility(View.VISIBLE);
                holder.playstoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + holder.appInfo.appID));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }catch (Exception e){
                            Log.e(LogTags.TAG, "Error in openPlaystore",e);
                            Toast.makeText(context,"Unable to connect to Google Play",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                holder.toggleButton.setVisibility(View.VISIBLE);
                holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isShown reflects the current visibility, so each tap flips the changelog
                        // panel and swaps the arrow to match.
                        final boolean expand = !holder.changelogView.isShown();
                        holder.changelogView.setVisibility(expand ? View.VISIBLE : View.GONE);
                        holder.toggleButton.setImageResource(expand ? R.drawable.ic_arrow_drop_down_white_up_24dp : R.drawable.ic_arrow_drop_down_white_24dp);
                    }
                });
            } else {
                // No pending update: the button is dimmed to 25% and the extra controls hide, but
                // a long press on it can still toggle the changelog panel.
                holder.monitorButton.setAlpha(0.25f);
                holder.playstoreButton.setVisibility(View.GONE);
                holder.changelogView.setVisibility(View.GONE);
                holder.toggleButton.setVisibility(View.GONE);

                holder.monitorButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final boolean expand = !holder.changelogView.isShown();
                        holder.changelogView.setVisibility(expand ? View.VISIBLE : View.GONE);
                        return true;
                    }
                });
            }
        } else {
            // Not monitored or not active: all update controls and the changelog panel are hidden.
            holder.changelogView.setVisibility(View.GONE);
            holder.monitorButton.setVisibility(View.GONE);
            holder.playstoreButton.setVisibility(View.GONE);
            holder.toggleButton.setVisibility(View.GONE);
        }

        // Struck through only when isAppinfo is true and the package is not installed; OR adds the
        // strike flag while keeping the other paint flags.
        if (!AppListManager.isPackageInstalled(context, holder.appInfo.appID) && holder.appInfo.isAppinfo) {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.nameText.setAlpha(0.5f);
            holder.itemView.findViewById(R.id.lblUninst).setVisibility(View.VISIBLE);
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            // AND with the inverted flag clears only the strike-through bit, so a recycled row
            // loses it without touching other flags.
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.nameText.setAlpha(1f);
            holder.dateText.setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.lblUninst).setVisibility(View.GONE);
        }

        // The version and its label show for any app-info record, and for other records only when
        // a version string is present.
        if (holder.appInfo.isAppinfo || (holder.appInfo.appVersion != null)) {
            holder.itemView.findViewById(R.id.version).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.lblVersion).setVisibility(View.VISIBLE);
        } else {
            holder.itemView.findViewById(R.id.version).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.lblVersion).setVisibility(View.GONE);
        }
    }

    public interface ChangelogListener {
        /**
         * data receives the ChangelogViewHolder for the clicked row.
         */
        void onItemClick(View view, Object data, int position);

        void onIgnore();
    }

    /**
     * Caches the row's child views once per inflated row; appInfo is the only field bind changes.
     */
    public class ChangelogViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the same view passed to the superclass constructor.
         */
        public final View itemView;
        public final TextView nameText;
        public final TextView versionText;
        public final TextView dateText;
        public final AppCompatImageView iconView;
        public final AppCompatImageView monitorButton;
        public final AppCompatImageView playstoreButton;
        public final AppCompatImageView toggleButton;
        public final View changelogView;
        public final TextView updateDateText;
        public final TextView updateVersionText;
        public final TextView changelogText;
        public GenericAppInfoDto appInfo;

        public ChangelogViewHolder(View view) {
            super(view);
            this.itemView = view;
            nameText = (TextView) view.findViewById(R.id.app_name);
            dateText = (TextView) view.findViewById(R.id.uninstall_date);
            // R.id.version is also the view whose visibility bind toggles with lblVersion.
            versionText = (TextView) view.findViewById(R.id.version);
            iconView = (AppCompatImageView) view.findViewById(R.id.imgAppIcon);

            monitorButton = (AppCompatImageView) view.findViewById(R.id.imgApkMonitor);
            playstoreButton = (AppCompatImageView) view.findViewById(R.id.imgApkPlaystore);
            toggleButton = (AppCompatImageView) view.findViewById(R.id.imgToggleChange);

            changelogView = view.findViewById(R.id.layUpdate);
            updateDateText = (TextView) view.findViewById(R.id.updDate);
            updateVersionText = (TextView) view.findViewById(R.id.updVersion);
            changelogText = (TextView) view.findViewById(R.id.txtChangelog);
        }
    }
}
