/*
 * Shows a Statistics object on screen. onCreate reads it from saved state or from the fragment
 * arguments under the key "statistics", and onSaveInstanceState writes it back under the same key.
 * onResume fills the views: the two total counts, four fixed main-format rows (count and
 * percentage) and the money spent. It then rebuilds one inflated row per format, sorted by format
 * name, with alternating background colors. Every percentage comes from formatPercent, which
 * divides a count string by one percent of the total record count.
 */
package de.dallevan.musiksammler.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.entities.Statistics;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.TreeMap;

public class StatisticsFragment extends BaseFragment {

	/**
	 * Stays null if neither the saved state nor the arguments carry it; onResume then leaves all
	 * views as inflated.
	 */
	private Statistics statistics;
	
	private static final int[] ROW_COLORS = new int[] {R.color.bg_odd, R.color.bg_even};
	/**
	 * Locale.US keeps '.' as the decimal separator on any device locale, and the static block
	 * fixes exactly two fraction digits, so 12.5 is shown as "12.50".
	 */
	private static final NumberFormat DECIMAL_FORMAT = NumberFormat.getInstance(Locale.US);
	static {
		DECIMAL_FORMAT.setMinimumFractionDigits(2);
		DECIMAL_FORMAT.setMaximumFractionDigits(2);
	}
	
	/**
	 * value is a count as text and amount is one percent of the total. Example: value "25" with
	 * 200 records gives amount 2.0, so 25 / 2.0 = 12.5, shown as "12.50 %". A null value or an
	 * amount of 0 (no records) returns "0.0 %" instead of dividing by zero. A non-numeric value
	 * makes parseDouble throw NumberFormatException.
	 */
	private String formatPercent(String value, double amount) {
		if (value == null || amount == 0) return "0.0 %";
		double percent = Double.parseDouble(value) / amount;
		return DECIMAL_FORMAT.format(percent) + " %";
	}
	
	/**
	 * A null value hides the TextView and shrinks it to 1x1 pixel so it takes up no visible room;
	 * the row color is applied in both cases.
	 */
	private static void setRowText(View row, int id, String value, int background) {
		TextView view = row.findViewById(id);
		if (value != null) {
			view.setText(value);
		} else {
			view.setVisibility(View.INVISIBLE);
			view.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
		}
		view.setBackgroundColor(background);
	}

	/**
	 * Liest die Statistik aus dem gespeicherten Zustand oder aus den Argumenten.
	 */
    @Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setHasOptionsMenu(true);
		// Saved state takes priority, so a recreated fragment keeps its statistics. Otherwise the
		// arguments must have been set with the key, because getArguments() is dereferenced
		// directly.
		if (state != null && state.containsKey("statistics")) {
			statistics = state.getParcelable("statistics");
		} else {
			statistics = getArguments().getParcelable("statistics");
		}
	}
	
	/**
	 * Diese Methode erzeugt die Oberfläche für das Statistics-Fragment,
	 * indem es das Layout 'fragment_statistics.xml' inflatiert.
	 */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		return inflater.inflate(R.layout.fragment_statistics, container, false);
	}
	
    /**
     * Befüllt die Oberfläche mit den Werten der Statistik.
     */
    @SuppressWarnings("boxing")
	@Override
	public void onResume() {
		super.onResume();
		if (statistics != null) {
		    // Views are found through the activity rather than the fragment view, so the fragment
		    // layout must already be attached to the activity when onResume runs.
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
	        LinearLayout content = getActivity().findViewById(R.id.formatStatisticsLayout);
	        // onResume runs again each time the fragment comes back to the foreground, so old
	        // format rows are removed first; without this the rows would be appended a second
	        // time.
	        content.removeAllViews();
	        TextView totalView = getActivity().findViewById(R.id.amountOfRecords);
	        totalView.setText(statistics.getCount());
			
	        TextView shoppingTotalView = getActivity().findViewById(R.id.amountOfRecordsOnShoppingList);
	        shoppingTotalView.setText(statistics.getShoppingListCount());
	        
	        // TreeMap sortiert die Einträge nach ihrem Schlüssel.
        	TreeMap<String, String> generalStatisticsMap = new TreeMap<String, String>(statistics.getMainFormats());
        	// getCount is parsed as a number. Example: 200 records gives onePercent 2.0; 0 records
        	// gives 0, which formatPercent turns into "0.0 %".
        	double recordCount = Double.parseDouble(statistics.getCount());
        	double onePercent = recordCount / 100;
        	// A main format missing from the map is shown as "0", and its percentage is then 0 as
        	// well.
        	String generalVinyl = generalStatisticsMap.get("Vinyl") != null ? generalStatisticsMap.get("Vinyl") : "0";
	        TextView vinylAbsoluteView = getActivity().findViewById(R.id.general_vinyl_absolute);
	        vinylAbsoluteView.setText(generalVinyl);
	        TextView vinylRelativeView = getActivity().findViewById(R.id.general_vinyl_relative);
	        vinylRelativeView.setText(formatPercent(generalVinyl, onePercent));
	        String generalCD = generalStatisticsMap.get("CD") != null ? generalStatisticsMap.get("CD") : "0";
	        TextView cdAbsoluteView = getActivity().findViewById(R.id.general_cd_absolute);
	        cdAbsoluteView.setText(generalCD);
	        TextView cdRelativeView = getActivity().findViewById(R.id.general_cd_relative);
	        cdRelativeView.setText(formatPercent(generalCD, onePercent));
	        String generalDVD = generalStatisticsMap.get("DVD") != null ? generalStatisticsMap.get("DVD") : "0";
	        TextView dvdAbsoluteView = getActivity().findViewById(R.id.general_dvd_absolute);
	        dvdAbsoluteView.setText(generalDVD);
	        TextView dvdRelativeView = getActivity().findViewById(R.id.general_dvd_relative);
	        dvdRelativeView.setText(formatPercent(generalDVD, onePercent));
	        String generalOther = generalStatisticsMap.get("Sonstige") != null ? generalStatisticsMap.get("Sonstige") : "0";
	        TextView otherAbsoluteView = getActivity().findViewById(R.id.general_other_absolute);
	        otherAbsoluteView.setText(generalOther);
	        TextView otherRelativeView = getActivity().findViewById(R.id.general_other_relative);
	        otherRelativeView.setText(formatPercent(generalOther, onePercent));
	        TextView moneySpentView = getActivity().findViewById(R.id.general_money_spent);
	        moneySpentView.setText(statistics.getSpentMoney());
	        
	        TreeMap<String, String> statisticsMap = new TreeMap<String, String>(statistics.getFormats());
	        // ROW_COLORS holds resource ids; both are resolved to color values once, before the
	        // loop.
	        int[] colors = new int[] { resolveColor(ROW_COLORS[0]), resolveColor(ROW_COLORS[1]), };
	        int cnt = 0;
	        for(String format : statisticsMap.keySet()) {
	        	// Each row is inflated without a parent and attached to content only after its
	        	// texts and colors are set.
	        	View statisticRow = inflater.inflate(R.layout.row_format_statistic, null, false);
	        	// cnt++ % 2 alternates the colors: the first row gets bg_odd, the second bg_even,
	        	// the third bg_odd again.
	        	int color = colors[cnt++ % 2];
	        	statisticRow.setBackgroundColor(color);
	
	        	// Format
	        	setRowText(statisticRow, R.id.format, format, color);
	        	
	        	// Anzahl
	        	setRowText(statisticRow, R.id.formatAbsolute, statisticsMap.get(format), color);
	        	
	        	// Prozentualer Anteil
	        	setRowText(statisticRow, R.id.formatRelative, formatPercent(statisticsMap.get(format), onePercent), color);
	        	
	        	content.addView(statisticRow);
	        }
		}
	}
	
	/**
	 * Sichert die Statistik im Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("statistics", statistics);
	}
}
