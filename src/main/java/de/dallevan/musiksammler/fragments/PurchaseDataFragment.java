/*
 * Shows a form for the purchase details of a release: price, date, place, comment, number in
 * collection, two condition spinners and two checkboxes. onCreate fills the fields either from
 * saved state or from the release passed in the activity's intent, and onResume wires the views
 * and copies those fields into them. Pressing the save button copies the view contents into the
 * release and hands it to the intent service as either an add or a change request. All views are
 * found through the activity, so the layout must be attached before onResume runs.
 */
package de.dallevan.musiksammler.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class PurchaseDataFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener {

    /**
     * Formats today's date as the default purchase date for a release without stored details, in
     * German medium style.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
    /**
     * The fields are snapshots that onResume writes into the views; only the two condition fields
     * are kept current afterwards, through onItemSelected.
     */
    private String purchasePrice;
    private String purchaseDate;
    private String purchasePlace;
    private String purchaseComment;
    private String soundCarrierCondition;
    private String coverCondition;
    private String numberInCollection;
    private boolean isImport;
    private boolean isFirstPress;
    /**
     * Cached in onCreate; every view lookup and the back navigation go through it.
     */
    private Activity activity;
    private Release release;
    // data was already entered previously and is now just being updated
    private boolean isDataUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Restores state written by onSaveInstanceState, so each key here must match the key used
        // there.
        if (savedInstanceState != null) {
            release = savedInstanceState.getParcelable("release");
            isDataUpdate = savedInstanceState.getBoolean("purchasedataupdate", false);
            purchasePrice = savedInstanceState.getString("purchasePrice");
            purchaseDate = savedInstanceState.getString("purchaseDate");
            purchasePlace = savedInstanceState.getString("purchasePlace");
            purchaseComment = savedInstanceState.getString("purchaseComment");
            soundCarrierCondition = savedInstanceState.getString("purchaseSoundCarrierCondition");
            coverCondition = savedInstanceState.getString("purchaseCoverCondition");
            numberInCollection = savedInstanceState.getString("purchaseNumberInCollection");
            isImport = savedInstanceState.getBoolean("purchaseImport");
            isFirstPress = savedInstanceState.getBoolean("purchaseFirstPress");
        } else {
            // On first creation the intent must carry a "release" extra; without it, release is
            // null and hasOptionalDetails throws.
            Intent intent = Objects.requireNonNull(activity).getIntent();
            release = intent.getParcelableExtra("release");
            // determine if the Release is already in the collection (update) or not (save)
            isDataUpdate = intent.getBooleanExtra("purchaseDataUpdate", false);
            // set the values of the purchase information fields
            if (release.hasOptionalDetails()) {
                // The price is only taken over when updating an entry already in the collection; a
                // new entry starts with an empty price even if the release has details.
                if (isDataUpdate) {
                    purchasePrice = release.getPrice();
                }
                purchaseDate = release.getDate();
                purchasePlace = release.getPlace();
                purchaseComment = release.getComment();
                soundCarrierCondition = release.getSoundCarrierCondition();
                coverCondition = release.getCoverCondition();
                numberInCollection = release.getNumberInCollection();
                isImport = release.isImported();
                isFirstPress = release.isFirstPress();
            } else {
                // With no stored details, the date becomes today and the number "0". The other
                // text fields stay null, which setText shows as empty.
                purchaseDate = dateFormat.format(new Date());
                numberInCollection = "0";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No views are looked up here; setup happens in onResume through activity.findViewById.
        return inflater.inflate(R.layout.fragment_purchasedata, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The text fields and checkboxes are read straight from the views, but the conditions come
     * from fields, which onItemSelected updates on each spinner change.
     */
    @Override
    public void onClick(View v) {
        // copy the entered purchase data into the release
        release.setDetails(
                ((EditText) activity.findViewById(R.id.purchasePrice)).getText().toString(),
                ((EditText) activity.findViewById(R.id.purchaseDate)).getText().toString(),
                ((EditText) activity.findViewById(R.id.purchasePlace)).getText().toString(),
                ((EditText) activity.findViewById(R.id.purchaseComment)).getText().toString(),
                soundCarrierCondition,
                coverCondition,
                ((EditText) activity.findViewById(R.id.purchaseNumberInCollection)).getText().toString(),
                ((CheckBox) activity.findViewById(R.id.purchaseImport)).isChecked(),
                ((CheckBox) activity.findViewById(R.id.purchaseFirstPress)).isChecked());
        // start the IntentService with the release data
        Intent purchaseDataIntent = new Intent(activity, MusikSammlerIntentService.class);
        // isDataUpdate decides between the change and the add action; the service receives the
        // same release extra either way.
        if (isDataUpdate) {
            purchaseDataIntent.setAction("de.dallevan.musiksammler.ACTION_CHANGE_PURCHASE_DATA");
            Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_update_collection, Toast.LENGTH_SHORT).show();
        } else {
            purchaseDataIntent.setAction("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION");
            Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_add_media, Toast.LENGTH_SHORT).show();
        }
        // The release is put into the intent after setDetails, so the parcel carries the values
        // just entered.
        purchaseDataIntent.putExtra("release", release);
        // make the progress spinner visible
        activity.setProgressBarIndeterminateVisibility(true);
        // The activity's indeterminate spinner is switched on just before the work is handed off.
        MusikSammlerIntentService.startWork(activity, purchaseDataIntent);
    }

    /**
     * The spinner is told apart by its id.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the parent is the sound carrier condition or cover condition spinner,
        // and the position specifies the revised condition
        if (R.id.purchaseCoverCondition == parent.getId()) {
            // The label text is stored rather than the position; onResume maps it back to a
            // position with adapter.getPosition.
            coverCondition = parent.getItemAtPosition(position).toString();
        } else {
            // Any spinner other than the cover spinner is treated as the sound carrier spinner.
            soundCarrierCondition = parent.getItemAtPosition(position).toString();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do here
    }

    /**
     * Registered on both spinners. It returns true only when some view had focus and the keyboard
     * was actually hidden; a true result consumes that touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // hide soft keyboard
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is checked first because its window token is needed to hide the
        // keyboard.
        return (activity.getCurrentFocus() != null)
                && imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.condition_array, android.R.layout.simple_spinner_item);
        // specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set the adapter to the condition spinner and handle the selection of an entry
        final Spinner coverConditionSpinner = activity.findViewById(R.id.purchaseCoverCondition);
        // Both spinners share one adapter built from the same condition array, so one label list
        // serves both.
        coverConditionSpinner.setAdapter(adapter);
        coverConditionSpinner.setOnTouchListener(this);
        coverConditionSpinner.setOnItemSelectedListener(this);

        final Spinner soundCarrierConditionSpinner = activity.findViewById(R.id.purchaseSoundCarrierCondition);
        soundCarrierConditionSpinner.setAdapter(adapter);
        soundCarrierConditionSpinner.setOnTouchListener(this);
        soundCarrierConditionSpinner.setOnItemSelectedListener(this);

        // register for clicks on the savePurchaseDataButton
        final Button purchaseDataButton = activity.findViewById(R.id.savePurchaseDataButton);
        purchaseDataButton.setOnClickListener(this);

        // fill in the purchase data views
        ((EditText) activity.findViewById(R.id.purchasePrice)).setText(purchasePrice);
        ((EditText) activity.findViewById(R.id.purchaseDate)).setText(purchaseDate);
        ((EditText) activity.findViewById(R.id.purchasePlace)).setText(purchasePlace);
        ((EditText) activity.findViewById(R.id.purchaseComment)).setText(purchaseComment);
        ((EditText) activity.findViewById(R.id.purchaseNumberInCollection)).setText(numberInCollection);

        // Reselection depends on the stored condition matching an array label exactly; getPosition
        // compares the label text, not a position.
        soundCarrierConditionSpinner.setSelection(adapter.getPosition(soundCarrierCondition));
        coverConditionSpinner.setSelection(adapter.getPosition(coverCondition));
        ((CheckBox) activity.findViewById(R.id.purchaseImport)).setChecked(isImport);
        ((CheckBox) activity.findViewById(R.id.purchaseFirstPress)).setChecked(isFirstPress);
    }

    /**
     * Text and checkbox values are read from the views, so unsaved edits survive a restart; the
     * conditions come from their fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current values of the purchase data views
        outState.putString("purchasePrice", ((EditText) activity.findViewById(R.id.purchasePrice)).getText().toString());
        outState.putString("purchaseDate", ((EditText) activity.findViewById(R.id.purchaseDate)).getText().toString());
        outState.putString("purchasePlace", ((EditText) activity.findViewById(R.id.purchasePlace)).getText().toString());
        outState.putString("purchaseComment", ((EditText) activity.findViewById(R.id.purchaseComment)).getText().toString());
        outState.putString("purchaseSoundCarrierCondition", soundCarrierCondition);
        outState.putString("purchaseCoverCondition", coverCondition);
        outState.putString("purchaseNumberInCollection", ((EditText) activity.findViewById(R.id.purchaseNumberInCollection)).getText().toString());
        outState.putBoolean("purchaseImport", ((CheckBox) activity.findViewById(R.id.purchaseImport)).isChecked());
        outState.putBoolean("purchaseFirstPress", ((CheckBox) activity.findViewById(R.id.purchaseFirstPress)).isChecked());
        // This lower-case key is the one onCreate reads back, unlike the intent extra
        // "purchaseDataUpdate".
        outState.putBoolean("purchasedataupdate", isDataUpdate);
        // The release is saved as well, because onCreate only reads it from the intent when there
        // is no saved state.
        outState.putParcelable("release", release);
    }
}
