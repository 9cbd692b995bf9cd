/*
 * Base class for the app's navigation drawers. It ties a DrawerLayout to the action bar home
 * button via ActionBarDrawerToggle, enables home/up, sets the drawer shadow and registers itself
 * as the drawer listener. Subclasses fill drawerList and call startBarcodeScan. That method checks
 * whether any installed app handles the scan intent; if one does, it launches the scan for a
 * result with request code 0, and if none does, it asks whether to open the scanner app's store
 * page.
 */
package de.dallevan.musiksammler.navigation;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListView;

import de.dallevan.musiksammler.R;

import java.util.List;

/**
 * Diese Basisklasse dient der darunterliegenden Hierarchie dazu, eine Verbindung
 * zwischen dem slidenden Drawer und der Actionbar anzubieten. Außerdem können 
 * einige wiederkehrende Rahmenbedingungen durch das Ausklammern in eine wiederverwendbare
 * Ebene genutzt werden.
 */
@SuppressLint("InlinedApi")
public abstract class DrawerBase extends ActionBarDrawerToggle {

	protected static final String LOG_TAG = DrawerBase.class.getName();
	
	protected final Activity activity;
    protected final ActionBar actionBar;
    protected final DrawerLayout drawerLayout;
    protected ListView drawerList;
    
    /**
     * Built once and shared by every drawer instance; startBarcodeScan passes this same object
     * each time, so any change to it affects all later scans.
     */
    private static final Intent BARCODE_SCAN_INTENT = new Intent();
    static {
	    BARCODE_SCAN_INTENT.setAction("com.google.zxing.client.android.SCAN");
	    BARCODE_SCAN_INTENT.putExtra("SCAN_MODE", "PRODUCT_MODE");
	    BARCODE_SCAN_INTENT.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
	    BARCODE_SCAN_INTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop on; older versions get
	    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        BARCODE_SCAN_INTENT.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    } else {
	        BARCODE_SCAN_INTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    }
    }

    
    protected DrawerBase(Activity activity, DrawerLayout drawerLayout, int drawerImageResource, int openResource, int closeResource) {
        super(activity, drawerLayout, drawerImageResource, openResource, closeResource);
        this.activity = activity;
        // The activity must provide an action bar, because the next lines call it without a null
        // check.
        this.actionBar = activity.getActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setHomeButtonEnabled(true);
        // The layout passed in goes to the toggle through super; this field is looked up again by
        // the same id from the activity.
        this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    	// Registering the toggle as the listener routes open, close and slide events to it, and to
    	// the overrides in subclasses.
    	this.drawerLayout.setDrawerListener(this);
    }



	/**
	 * The market: URI needs an installed store app to handle it; if none does, the failure is only
	 * logged and nothing is shown to the user.
	 */
	private void openScannerMarket(DialogInterface dialog, int which) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
		try {
			this.activity.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "App Store nicht gefunden", e);
		}
	}

	/**
	 * Prüft, ob ein App für den Intent installiert ist (hier: "Barcode Scanner").
	 */
	protected boolean canResolve(Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which matches
		// what startActivity can launch.
		List<ResolveInfo> list = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && !list.isEmpty();
	}
    
	protected void startBarcodeScan() {
		Intent intent = BARCODE_SCAN_INTENT;
		if (!canResolve(intent)) {
			new AlertDialog.Builder(this.activity)

			.setIcon(android.R.drawable.ic_dialog_alert)

			.setTitle(R.string.dialog_title_scanner_app_not_found)

			.setMessage(R.string.dialog_msg_scanner_app_not_found)

			.setPositiveButton(android.R.string.yes, (dialog, which) -> openScannerMarket(dialog, which))

			.setNegativeButton(android.R.string.no, null)

			.show();
		} else {
			// The exception is still caught because the set of installed apps can change between
			// the check and the launch.
			try {
				// Request code 0; the scan result is delivered to the hosting activity's
				// onActivityResult.
				this.activity.startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				Log.e(LOG_TAG, "Barcode Scanner nicht gefunden", e);
			}
		}
	}
}
