/*
 * Shows statistics about the installed apps and a bar chart of how they were installed over time.
 * Each onResume starts an AsyncTask. Off the main thread it refreshes usage data, computes totals
 * into the static AppStatistics fields and loads the trend rows into updatesOverTime. Back on the
 * main thread it fills the text views, loads the icons of the most and least used apps with
 * Picasso and calls setupChart. setupChart reads updatesOverTime, so it only shows the chart once
 * that load has stored rows. setRetainInstance keeps the fragment's fields across configuration
 * changes, while onCreateView inflates a fresh rootView each time.
 */
package app.picker;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import app.sidebar.prefs.AppStatistics;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.YLabels;

import com.github.mikephil.charting.utils.XLabels;
import logging.LogTags;

public class AppStatsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, OnChartValueSelectedListener {

	protected BarChart chart;
	protected View rootView;

	protected String[] monthLabels = new String[] { "Jan", "Feb", "Mar", "Apr",
			"May", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dec" };

	/**
	 * Raw list of String[] rows: index 0 is the bar label and index 1 is a count as text. It is
	 * written on the background thread in onResume and read on the main thread by updateChartData,
	 * and stays null until a load succeeds.
	 */
	List updatesOverTime;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (!AppSettings.isScrapeFinished(getActivity())) {
			JustInstalledApplication.showAnalysisWarning();
		}
	}

	/**
	 * Builds one x label and one BarEntry per row, using the row position as the x index. For
	 * example, rows {"A","12"} and {"B","5"} give labels A and B and entries (12, index 0) and (5,
	 * index 1). Every row's second element must parse as an int.
	 */
	private void updateChartData() throws SQLException {

		// A detached fragment has no context for getString, so the chart is left untouched.
		if (! isAdded()) return;

		ArrayList<String> xVals = new ArrayList<String>();
		for (String[] s : (List<String[]>)updatesOverTime)
			xVals.add(s[0]);

		ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

		int index = 0;
		for (String[] s : (List<String[]>)updatesOverTime) {
			yVals.add(new BarEntry(Integer.parseInt(s[1]), index++));
		}

		BarDataSet set = new BarDataSet(yVals,
				getString(R.string.chart_install_trend_title));
		// Leaves 35 percent of each bar slot as the gap between bars.
		set.setBarSpacePercent(35);
		set.setColor(Color.parseColor("#5b5bee"));
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set);

		BarData barData = new BarData(xVals, dataSets);
		chart.setData(barData);
	}

	/**
	 * Styles the chart, then fills it. It needs rootView to be inflated, and it assigns the chart
	 * field that onProgressChanged and onValueSelected rely on.
	 */
	protected void setupChart() {
		chart = (BarChart) rootView.findViewById(R.id.chart1);
		chart.setOnChartValueSelectedListener(this);

		chart.setDrawYValues(true);
		chart.setDrawValueAboveBar(true);

		chart.setDescription(" ");

		// MPAndroidChart stops drawing value labels when more than this many values are visible.
		chart.setMaxVisibleValueCount(60);

		// scaling can now only be done on x- and y-axis separately
		chart.set3DEnabled(false);
		chart.setPinchZoom(false);

		chart.setDrawBarShadow(true);
		chart.setUnit(" ");
		chart.setDrawGridBackground(false);
		chart.setDrawHorizontalGrid(true);
		chart.setDrawVerticalGrid(false);

		chart.getYLabels().setTextColor(ThemeUtils.textColorPrimary);
		chart.getXLabels().setTextColor(ThemeUtils.textColorPrimary);
		chart.setValueTextSize(10f);

		chart.setDrawBorder(false);

		XLabels xAxis = chart.getXLabels();
		xAxis.setPosition(XLabels.XLabelPosition.BOTTOM);
		xAxis.setCenterXLabelText(true);

		YLabels leftAxis = chart.getYLabels();
		leftAxis.setLabelCount(8);
		leftAxis
				.setPosition(YLabels.YLabelPosition.BOTH_SIDED);

		// With no loaded rows the chart is hidden, and the legend and redraw steps are skipped.
		if (updatesOverTime == null) {
			chart.setVisibility(View.INVISIBLE);
			return;
		}
		chart.setVisibility(View.VISIBLE);

		try {
			updateChartData();
		} catch (SQLException e) {
			Log.e(LogTags.TAG, "Error in setData", e);
			chart.setVisibility(View.INVISIBLE);
			return;
		}

		// The legend is built from the data set, so it exists only after setData; hence the null
		// check.
		Legend l = chart.getLegend();
		if (l != null) {
			l.setTextColor(ThemeUtils.textColorPrimary);
			l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
			l.setFormSize(8f);
			l.setXEntrySpace(4f);
		}

		chart.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps updatesOverTime and the other fields when the activity is
		// recreated.
		setRetainInstance(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.activity_apps_stats, container,
				false);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the chart from the current updatesOverTime, whatever the progress value, and
	 * redraws it. This needs setupChart to have run so that chart is set.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		try {
			updateChartData();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		chart.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// loadStats and showStats are plain helpers, called from doInBackground and onPostExecute.
		// Loading therefore runs off the main thread and view updates run on it.
		new AsyncTask<Void, Void, Void>() {
			protected Void loadStats(Void... params) {
				try {
					// getActivity returns null once the fragment is detached, so the loading steps
					// are skipped then.
					if (isAdded()) {
						AppListManager.updateAppStatsLollipop(getActivity(), null);
						DatabaseHelper.calculateAppStats(getActivity());

						// The steps run in order: refresh usage stats, compute the AppStatistics
						// totals, then load the trend. The first row's label is then overwritten
						// with the localized preinstalled text, so the first row is taken as the
						// preinstalled bucket. Any exception is logged, and updatesOverTime keeps
						// its previous value.
						updatesOverTime = DatabaseHelper.calcUpdatesOverTime(getActivity());
						((String[]) updatesOverTime.get(0))[0] = getString(R.string.preinstalled);
					}
				} catch (Exception ex) {
					Log.e(LogTags.TAG, "Error in stats", ex);
				}
				return null;
			}

			protected void showStats(Void result) {

				// The task can finish after the fragment is detached, and then no view is touched.
				if (! isAdded()) return;

				((TextView) rootView.findViewById(R.id.txtStatsAppsValue))
						.setText(getString(R.string.def_number_float_format,
								AppStatistics.totalPrice));
				((TextView) rootView.findViewById(R.id.txtStatsAppsValueCurrency))
						.setText(AppStatistics.currencySymbol);
				((TextView) rootView.findViewById(R.id.txtStatsNumApps))
						.setText(getString(R.string.def_number_format,
								AppStatistics.totalAppsCount));
				((TextView) rootView.findViewById(R.id.txtStatsNumCategories))
						.setText(getString(R.string.def_number_format,
								AppStatistics.tagsCount));
				((TextView) rootView.findViewById(R.id.txtStatsNumAppsWithC))
						.setText(getString(R.string.def_number_format,
								AppStatistics.taggedAppsCount));
				((TextView) rootView.findViewById(R.id.txtStatsNumGames))
						.setText(getString(R.string.def_number_format,
								AppStatistics.gamesCount));
				((TextView) rootView.findViewById(R.id.txtStatsNumPaid))
						.setText(getString(R.string.def_number_format,
								AppStatistics.paidAppsCount));
				((TextView) rootView.findViewById(R.id.txtStatsNumGratis))
						.setText(getString(R.string.def_number_format,
								AppStatistics.totalAppsCount - AppStatistics.paidAppsCount));

				// The app ids are held as long in AppStatistics and narrowed to int for the
				// lookup. A null result skips that block, so the layout keeps its default text and
				// image.
				InstalledAppInfo appInfoMostUsed = DatabaseHelper
						.getInstalledAppInfo(getActivity(),
								(int) AppStatistics.mostUsedAppId);
				InstalledAppInfo appInfoLessUsed = DatabaseHelper
						.getInstalledAppInfo(getActivity(),
								(int) AppStatistics.leastUsedAppId);

				if (appInfoMostUsed != null) {
					((TextView) rootView.findViewById(R.id.txtStatsMostUsedName))
							.setText(appInfoMostUsed.getAppName());
					((TextView) rootView.findViewById(R.id.txtStatsMostUsedTime))
							.setText(appInfoMostUsed.getTotalFgTimeAsString());

					Picasso.with(getActivity())
							.load("file:///" + appInfoMostUsed.getAppIconPath())
							.fit()
							.placeholder(R.drawable.android_logo_placeholder)
							.into((ImageView) rootView
									.findViewById(R.id.imgMostUsed));
				}
				if (appInfoLessUsed != null) {
					((TextView) rootView.findViewById(R.id.txtStatsLessUsedName))
							.setText(appInfoLessUsed.getAppName());
					((TextView) rootView.findViewById(R.id.txtStatsLessUsedTime))
							.setText(appInfoLessUsed.getTotalFgTimeAsString());

					Picasso.with(getActivity())
							.load("file:///" + appInfoLessUsed.getAppIconPath())
							.fit()
							.placeholder(R.drawable.android_logo_placeholder)
							.into((ImageView) rootView
									.findViewById(R.id.imgLessUsed));
				}
				// The chart is set up after the text views are filled, then the progress bar is
				// removed.
				setupChart();
				rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

				// Flips the total value text into view by rotating it about the Y axis from 270 to
				// 0 degrees over one second, once.
				ObjectAnimator anim = ObjectAnimator.ofFloat(
						rootView.findViewById(R.id.txtStatsAppsValue),
						"rotationY", 270, 0);
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(0);
				anim.start();
			}

			@Override
			protected Void doInBackground(Void... params) {
				return loadStats(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				showStats(result);
			}

		}.execute((Void) null);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Logs the bounds and screen position of the tapped bar, and nothing else.
	 */
	@Override
	public void onValueSelected(Entry e, int dataSetIndex) {
		if (e == null)
			return;

		// The entry is cast to BarEntry, the entry type added in updateChartData.
		RectF bounds = chart.getBarBounds((BarEntry) e);
		PointF position = chart.getPosition(e);

		Log.i("bounds", bounds.toString());
		Log.i("position", position.toString());

	}

	@Override
	public void onNothingSelected() {

	}

}
