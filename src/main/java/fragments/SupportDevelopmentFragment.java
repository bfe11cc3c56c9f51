package fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import logging.LogTags;

/**
 * Page of the navigation drawer that asks for support: it leads to the app's store page.
 */
public class SupportDevelopmentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(ThemeUtils.defaultBackgroundSolid);

        TextView message = new TextView(inflater.getContext());
        message.setText(R.string.support_development_msg);
        message.setTextColor(ThemeUtils.textColorPrimary);
        message.setTextSize(16);
        layout.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button rate = new Button(inflater.getContext());
        rate.setText(R.string.support_development_rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        layout.addView(rate, params);
        return layout;
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in openStorePage", e);
            Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }
}
