/*
 * Shows the app-database preferences from preferences_appdb and wires two behaviours onto them. A
 * preference keyed retrieve_market_category_now gets a widget matching the scraper's running state
 * and, on click, either starts a full market scrape or broadcasts a request to confirm stopping
 * it. Changing useExtIconPath makes a JinaBaseActivity host move the icons, after which this
 * fragment stops listening for changes.
 */
package app.picker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.SettingsPreferenceFragment;
import com.dalrovo.android.justinstalled.JinaBaseActivity;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.MarketScraperIntentService;

import app.scrape.MarketScraperDelegate;

public class ApkSettingsFragment extends SettingsPreferenceFragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context is used for the service start and broadcast in the click
        // handler, so they don't rely on the activity.
        context = getActivity().getApplicationContext();

        // Registered here and removed only after onSharedPreferenceChanged handles a
        // useExtIconPath change.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Preference retrieveMarket = findPreference("retrieve_market_category_now");
        if ( retrieveMarket == null ) {
            return;
        }

        // The widget reflects the static scraping flag as read once here; the click handler does
        // not change it.
        if (!MarketScraperDelegate.scraping) {
            retrieveMarket.setWidgetLayoutResource(R.layout.pref_retrieve_categories_now);
        } else {
            retrieveMarket.setWidgetLayoutResource(R.layout.pref_stop_retrieve_categories);
        }
        retrieveMarket.setOnPreferenceClickListener(preference -> {
            if (!MarketScraperDelegate.scraping) {
                MarketScraperIntentService.startActionScrapeAll(context, "axjkf");
            } else {
                // As the scraper's notification does: the scraper asks to confirm the stop.
                context.sendBroadcast(new Intent("com.dalrovo.android.justinstalled.action.CONFIRM_STOP_SCRAPE").setPackage(context.getPackageName()));
            }
            return true;
        });

        findPreference("useExtIconPath");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.preferences_appdb);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // themeAttributes can be null, in which case the view keeps its default background.
        if ( getView() != null && themeAttributes!=null) {
            getView().setBackgroundColor(themeAttributes.defaultBackgroundSolid);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if ("useExtIconPath".equals(key)) {
            if (getActivity() != null && getActivity() instanceof JinaBaseActivity) {
                ((JinaBaseActivity) getActivity()).startMoveIcons(PrefsManager.useExtIconPath);
                // After one handled change the listener is removed, so further toggles do nothing
                // until onActivityCreated registers it again.
                getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

}
