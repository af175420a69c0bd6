/*
 * Lets the user pick a type, item, sub item, size, history category and tenants-to-include option,
 * then hands them back to the calling activity as RESULT_OK extras. Starting values come from
 * saved state or from the launching intent. Each button opens a picker, and every choice comes
 * back through onActivityResult under request codes 135 to 139. Types and sub items are fetched by
 * an RmCaptureWebService loader and history categories by an RmWebService loader, while a progress
 * dialog shows until either loader reports back on the UI thread. Sub item choices per type and
 * the tenants choice are kept in default SharedPreferences so later picks can default to them.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.TimeFrame;
import app.data.issue.IssueCode;
import app.data.rmcapture.RMCaptureCode;
import app.tasks.ResultListener;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.TimeframeLabels;
import app.util.ToastUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class rmcapture_detail extends Activity {
    // Types returned by the last type lookup, used to find a default sub item.
    private List<HashMap<String, String>> results;

    /**
     * Each selection is held as a name/id pair; the name is shown on its button and both are
     * returned by finishWithSelection.
     */
    private String typeName = "";
    private String typeId = "";
    private String itemName = "";
    private String itemId = "";
    private String subItemName = "";
    private String subItemId = "";
    private String historyCategoryName = "";
    private String historyCategoryId = "";
    private String tenantsToIncludeName = "";
    /**
     * Reset to NotSet whenever the type is not "CUST"; for "CUST" it holds a TimeFrame value or
     * the sum Past+Current+Future, which is the "all" option.
     */
    private Integer tenantsToIncludeId = TimeFrame.NotSet.getValue();
    private String sizeName = "";
    private String sizeId = "";

    /**
     * Replaced on every types or sub items request and set to null after its result or error is
     * handled.
     */
    private RmCaptureWebService loader = null;
    /**
     * Serves only history category requests; onLoaderResult reads its lookupAdapter and does not
     * clear it.
     */
    private RmWebService historyLoader = null;
    private ProgressDialog progressDialog = null;
    /**
     * Read by updateProgress to decide whether the progress dialog should be showing.
     */
    private boolean loading = false;

    /**
     * Text for the progress dialog; showProgress swaps an empty value for a default loading
     * message.
     */
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rmcapture_detail);

        // Sizes come from R.array.size_array, and the chosen size is tracked by its position,
        // which is stored as a decimal string in sizeId.
        Spinner spnSizes = (Spinner) findViewById(R.id.spnData);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                rmcapture_detail.this, R.array.size_array, R.layout.ui_spinner_gray_27);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSizes.setAdapter(adapter);

        // Created up front so onStop and onDestroy can call isShowing without a null check.
        progressDialog = new ProgressDialog(this);

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setShadowLayer(1, .5f, .5f, Color.BLACK);

        // Saved state wins over intent extras so a recreated activity keeps the user's edits; in
        // this branch the buttons and spinner are filled later by onRestoreInstanceState.
        if (savedInstanceState != null) {
            typeName = savedInstanceState.getString("TypeName");
            typeId = savedInstanceState.getString("TypeID");
            itemName = savedInstanceState.getString("ItemName");
            itemId = savedInstanceState.getString("ItemID");
            subItemName = savedInstanceState.getString("SubItemName");
            subItemId = savedInstanceState.getString("SubItemID");
            sizeName = savedInstanceState.getString("SizeName");
            sizeId = savedInstanceState.getString("SizeID");
            historyCategoryName = savedInstanceState.getString("HistoryCategoryName");
            historyCategoryId = savedInstanceState.getString("HistoryCategoryID");
            tenantsToIncludeId = savedInstanceState.getInt("TenantsToIncludeID", 0);
            tenantsToIncludeName = savedInstanceState.getString("TenantsToIncludeName");
        } else {
            // Get any passed values.
            Bundle extras = getIntent().getExtras();
            // Without extras the fields keep their empty defaults; a missing key in the extras
            // makes the matching field null, which finishWithSelection later turns into "".
            if (extras != null) {
                typeName = extras.getString("TypeName");
                typeId = extras.getString("TypeID");
                itemName = extras.getString("ItemName");
                itemId = extras.getString("ItemID");
                subItemName = extras.getString("SubItemName");
                subItemId = extras.getString("SubItemID");
                sizeName = extras.getString("SizeName");
                sizeId = extras.getString("SizeID");
                historyCategoryName = extras.getString("HistoryCategoryName");
                historyCategoryId = extras.getString("HistoryCategoryID");
                tenantsToIncludeId = extras.getInt("TenantsToIncludeID", 0);
                tenantsToIncludeName = extras.getString("TenantsToIncludeName");
            }
            Button btnTypes = (Button) findViewById(R.id.buttonTypes);
            btnTypes.setText(typeName);
            Button btnItems = (Button) findViewById(R.id.buttonItems);
            btnItems.setText(itemName);
            Button btnSubItems = (Button) findViewById(R.id.buttonSubItems);
            btnSubItems.setText(subItemName);
            // sizeId must be numeric; for example "2" selects the third size entry.
            if ((sizeId != null) && (!sizeId.equals("")))
                spnSizes.setSelection(Integer.parseInt(sizeId));
        }

        // Both calls depend on the values just loaded. When typeId is "CUST",
        // updateTenantsToIncludeView replaces any tenants value passed in with the stored
        // preference.
        updateHistoryCategoryView();
        updateTenantsToIncludeView();

        System.gc();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onStop() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putString("TypeName", typeName);
        outState.putString("TypeID", typeId);
        outState.putString("ItemName", itemName);
        outState.putString("ItemID", itemId);
        outState.putString("SubItemName", subItemName);
        outState.putString("SubItemID", subItemId);
        outState.putString("SizeName", sizeName);
        outState.putString("SizeID", sizeId);
        outState.putString("HistoryCategoryName", historyCategoryName);
        outState.putString("HistoryCategoryID", historyCategoryId);
        outState.putInt("TenantsToIncludeID", tenantsToIncludeId);
        outState.putString("TenantsToIncludeName", tenantsToIncludeName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate on recreation. It sets the fields again and refreshes the button
        // texts, the history row and the spinner. The spinner selection is set after super has
        // restored the view state, so sizeId decides the final position.
        super.onRestoreInstanceState(savedInstanceState);
        Spinner spnSizes = (Spinner) findViewById(R.id.spnData);
        typeName = savedInstanceState.getString("TypeName");
        typeId = savedInstanceState.getString("TypeID");
        itemName = savedInstanceState.getString("ItemName");
        itemId = savedInstanceState.getString("ItemID");
        subItemName = savedInstanceState.getString("SubItemName");
        subItemId = savedInstanceState.getString("SubItemID");
        sizeName = savedInstanceState.getString("SizeName");
        sizeId = savedInstanceState.getString("SizeID");
        historyCategoryName = savedInstanceState.getString("HistoryCategoryName");
        historyCategoryId = savedInstanceState.getString("HistoryCategoryID");
        tenantsToIncludeId = savedInstanceState.getInt("TenantsToIncludeID", 0);
        tenantsToIncludeName = savedInstanceState.getString("TenantsToIncludeName");
        Button btnTypes = (Button) findViewById(R.id.buttonTypes);
        btnTypes.setText(typeName);
        Button btnItems = (Button) findViewById(R.id.buttonItems);
        btnItems.setText(itemName);
        Button btnSubItems = (Button) findViewById(R.id.buttonSubItems);
        btnSubItems.setText(subItemName);
        updateHistoryCategoryView();
        if ((sizeId != null) && (!sizeId.equals("")))
            spnSizes.setSelection(Integer.parseInt(sizeId));
    }

    @Override
    public void onBackPressed() {
        // Back also returns the current selection as RESULT_OK instead of a cancel, because
        // finishWithSelection sets the result before finishing.
        finishWithSelection();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true still lets the options menu be shown.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled picker leaves every field as it was.
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = prefs.edit();
            // Sub item preferences are stored as "prefName"+type name and "prefID"+type id. For
            // type id "CUST" named "Customers", the keys are "prefNameCustomers" and "prefIDCUST".
            String key = "pref";

            switch (requestCode) {
                case 135: // type selected
                    String id = data.getStringExtra("ValueID");
                    // Picking the same type again keeps the current item and sub item; only a
                    // change resets them.
                    if (!typeId.equals(id)) {
                        // Find a default subitem to go with the type.
                        if (results != null) for (HashMap<String, String> item : results) {
                            if (item.get("itemid").equalsIgnoreCase(id)) {
                                String keyName = key + "Name" + item.get("itemname");
                                String keyID = key + "ID" + item.get("itemid");
                                subItemName = prefs.getString(keyName, "");
                                subItemId = prefs.getString(keyID, "");

                                // A stored sub item is used only when both its name and id are
                                // non-empty; otherwise the type row's defaultitemname and
                                // defaultitemid are taken.
                                if (subItemName.equals("") || subItemId.equals("")) {
                                    subItemName = item.get("defaultitemname");
                                    subItemId = item.get("defaultitemid");
                                    break;
                                }
                            }
                        }
                        // The item is cleared because gotoItems requests items for one type, so an
                        // item from the old type would not fit the new one.
                        itemName = "";
                        itemId = "";

                        Button btnItems = (Button) findViewById(R.id.buttonItems);
                        btnItems.setText(itemName);

                        Button btnSubItems = (Button) findViewById(R.id.buttonSubItems);
                        btnSubItems.setText(subItemName);

                        // Whether the history row shows depends on the sub item, which may just
                        // have changed.
                        updateHistoryCategoryView();
                    }
                    // Assigned after the comparison above so that typeId still holds the old value
                    // during the check.
                    typeName = data.getStringExtra("Value");
                    typeId = id;
                    // Refreshed on every type result, even for the same type, so a "CUST" type
                    // reloads the stored tenants option.
                    updateTenantsToIncludeView();

                    Button btnTypes = (Button) findViewById(R.id.buttonTypes);
                    btnTypes.setText(typeName);

                    break;

                case 137: // sub item selected
                    subItemName = data.getStringExtra("Value");
                    subItemId = data.getStringExtra("ValueID");

                    Button btnSubItems = (Button) findViewById(R.id.buttonSubItems);
                    btnSubItems.setText(subItemName);

                    // Save these values (inc. IDs) globally.
                    String keyName = key + "Name" + typeName;
                    // Keyed by the current type so the case-135 lookup finds this sub item when
                    // that type is picked again; commit writes synchronously.
                    String keyID = key + "ID" + typeId;
                    ed.putString(keyName, subItemName);
                    ed.putString(keyID, subItemId);
                    ed.commit();

                    // For example, a sub item id of "HIST" shows the history category row when the
                    // RM version is 12.
                    updateHistoryCategoryView();
                    break;

                case 136: // item selected
                    // These keys match what rmcapture_items returns, both from a row click and
                    // from Done.
                    itemName = data.getStringExtra("ItemName");
                    itemId = data.getStringExtra("ItemID");

                    Button btnItems = (Button) findViewById(R.id.buttonItems);
                    btnItems.setText(itemName);
                    break;

                case 138: // history category selected
                    historyCategoryName = data.getStringExtra("Value");
                    // The id arrives as an int; if it is missing the value is "0", which
                    // finishWithSelection sends back as "".
                    historyCategoryId = String.valueOf(data.getIntExtra("ID", 0));

                    Button btnHistoryCategories = (Button) findViewById(R.id.buttonHistoryCategory);
                    btnHistoryCategories.setText(historyCategoryName);
                    break;

                case 139: // tenants to include selected
                    tenantsToIncludeName = data.getStringExtra("Value");
                    tenantsToIncludeId = data.getIntExtra("ID", 0);

                    Button btnTenantsToInclude = (Button) findViewById(R.id.btnTenantsToInclude);
                    btnTenantsToInclude.setText(tenantsToIncludeName);

                    // Stored so that updateTenantsToIncludeView restores this choice the next time
                    // a "CUST" type is shown.
                    ed.putString(getString(R.string.rmcapture_tenants_to_include_text_value_Preference), tenantsToIncludeName);
                    ed.putInt(getString(R.string.rmcapture_tenants_to_include_valueID_Preference), tenantsToIncludeId);
                    ed.commit();
                    break;
            }
        }
    }

    /**
     * Shows the history category row only when the sub item id is "HIST" and the stored RM version
     * parses to 12. Otherwise it hides the row and clears the category, so a stale category is
     * never returned.
     */
    private void updateHistoryCategoryView() {
        TextView lblHistoryCategory = (TextView) findViewById(R.id.txtHistoryCategory);
        Button btnHistoryCategory = (Button) findViewById(R.id.buttonHistoryCategory);

        // RM version is available in SharedPreferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String v = prefs.getString("RMVersion", "11");
        int ver = DateFormatter.parseVersion(v);

        if (subItemId.equals("HIST") && (ver == 12)) {
            btnHistoryCategory.setVisibility(View.VISIBLE);
            btnHistoryCategory.setText(historyCategoryName);
            lblHistoryCategory.setVisibility(View.VISIBLE);
        } else {
            btnHistoryCategory.setVisibility(View.GONE);
            lblHistoryCategory.setVisibility(View.GONE);
            historyCategoryName = "";
            historyCategoryId = "";
        }
    }

    /**
     * Fills the label with the application's fourth label. For type "CUST" it shows the row and
     * loads the stored tenants choice. For any other type it hides the row and resets the choice
     * to NotSet.
     */
    private void updateTenantsToIncludeView() {
        TextView lblTenantsToInclude = (TextView) findViewById(R.id.lblTenantsToInclude);
        Button btnTenantsToInclude = (Button) findViewById(R.id.btnTenantsToInclude);

        if (lblTenantsToInclude != null) {
            lblTenantsToInclude.setText(getString(R.string.rmcapture_tenants_to_view, ((rmAppSuite) getApplicationContext()).getLabelFour()));
        }
        if (typeId.equals("CUST")) {
            btnTenantsToInclude.setVisibility(View.VISIBLE);
            lblTenantsToInclude.setVisibility(View.VISIBLE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            tenantsToIncludeName = prefs.getString(getString(R.string.rmcapture_tenants_to_include_text_value_Preference), "");
            tenantsToIncludeId = prefs.getInt(getString(R.string.rmcapture_tenants_to_include_valueID_Preference), 0);

            // A stored id of 0 means nothing was saved. The default is then "all",
            // Past+Current+Future, with its label built by TimeframeLabels.
            if (tenantsToIncludeId == 0) {
                tenantsToIncludeId = TimeFrame.Past.getValue() + TimeFrame.Current.getValue() + TimeFrame.Future.getValue();
                tenantsToIncludeName = TimeframeLabels.buildTimeframeLabel(tenantsToIncludeId);
            }

            btnTenantsToInclude.setText(tenantsToIncludeName);
        } else {
            btnTenantsToInclude.setVisibility(View.GONE);
            lblTenantsToInclude.setVisibility(View.GONE);
            tenantsToIncludeName = "";
            tenantsToIncludeId = TimeFrame.NotSet.getValue();
        }
    }

    /**
     * Button click event
     *
     * @param v
     */
    public void doneClick(View v) {
        finishWithSelection();
    }

    /**
     * Saves the current selected values for the parent activity and finishes
     */
    private void finishWithSelection() {
        Spinner spnSize = (Spinner) findViewById(R.id.spnData);

        // Nulls, for example from keys missing in the launching extras, become "" so the caller
        // always receives strings.
        if (typeName == null) typeName = "";
        if (typeId == null) typeId = "";
        if (itemName == null) itemName = "";
        if (itemId == null) itemId = "";
        if (subItemName == null) subItemName = "";
        if (subItemId == null) subItemId = "";
        if (historyCategoryName == null) historyCategoryName = "";
        // "0" is the value stored when a history category result had no id, and it is returned as
        // no category.
        if (historyCategoryId.equals(String.valueOf(0))) historyCategoryId = "";
        if (tenantsToIncludeName == null) tenantsToIncludeName = "";

        Intent intent = new Intent();
        intent.putExtra("TypeName", typeName);
        intent.putExtra("TypeID", typeId);
        intent.putExtra("ItemName", itemName);
        intent.putExtra("ItemID", itemId);
        intent.putExtra("SubItemName", subItemName);
        intent.putExtra("SubItemID", subItemId);
        intent.putExtra("HistoryCategoryName", historyCategoryName);
        intent.putExtra("HistoryCategoryID", historyCategoryId);
        intent.putExtra("TenantsToIncludeName", tenantsToIncludeName);
        intent.putExtra("TenantsToIncludeID", tenantsToIncludeId);
        // Size is read from the spinner's current state rather than the sizeName field. SizeID is
        // the position as a string, the same form onCreate parses.
        intent.putExtra("SizeName", spnSize.getSelectedItem().toString());
        intent.putExtra("SizeID", Integer.toString(spnSize.getSelectedItemPosition()));

        // The result must be set before finish for the caller to receive it.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void gotoTypes(View v) {
        // The loader must exist before the request so its listeners are in place. Its reply
        // reaches onLoaderResult with the GetTypes code and opens the type picker under 135.
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            startLoader("");
            loader.requestTypes();
        }
    }

    public void gotoItems(View v) {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            // The current type and item are passed so the list shows the type's items. The tenants
            // value filters the search, and the pick comes back under 136.
            Intent i = new Intent(this, rmcapture_items.class);
            i.putExtra("TypeName", typeName);
            i.putExtra("TypeID", typeId);
            i.putExtra("ItemName", itemName);
            i.putExtra("ItemID", itemId);
            i.putExtra("TenantsToIncludeID", tenantsToIncludeId);
            startActivityForResult(i, 136);
        }
    }

    public void gotoTenantsToInclude(View v) {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            rmAppSuite app = (rmAppSuite) getApplicationContext();
            // A LinkedHashMap keeps insertion order, so "All" is listed first, followed by Past,
            // Current and Future. Keys are timeframe values, and the pick comes back under 139.
            LinkedHashMap<Integer, String> tenantsToView = new LinkedHashMap<Integer, String>();
            tenantsToView.put(TimeFrame.Past.getValue() + TimeFrame.Current.getValue() + TimeFrame.Future.getValue(), "All " + app.getLabelFour());
            tenantsToView.put(TimeFrame.Past.getValue(), TimeFrame.Past.toString());
            tenantsToView.put(TimeFrame.Current.getValue(), TimeFrame.Current.toString());
            tenantsToView.put(TimeFrame.Future.getValue(), TimeFrame.Future.toString());

            KeyValueSpinnerAdapter adapter = new KeyValueSpinnerAdapter(this, tenantsToView);
            ComboSearchLauncher.launchWithAdapter(this, adapter, "Options", 139);
        }
    }

    public void gotoSubItems(View v) {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            startLoader("");
            // Sub items are requested for the current typeId, and the reply opens the picker under
            // 137.
            loader.requestSubItems(typeId);
        }
    }

    public void gotoHistoryCategories(View v) {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            // Uses the separate history loader. Its reply arrives with the GetHistCategories code
            // and opens the picker under 138.
            startHistoryLoader("");
            historyLoader.requestHistCategories("");
        }
    }

// Loader setup and callbacks for the list loaders and their progress dialog.

    private void startLoader(String reason) {
        // Each call builds a new loader and replaces the previous one. Both listeners pass their
        // callbacks through post methods so that handling runs on the UI thread. The dialog is
        // then shown until a result or error clears loading.
        message = reason;

        loader = new RmCaptureWebService(this, this);
        loader.setListener(new ResultListener() {
            @Override
            public void onResult(int requestCode, String errorData) {
                postLoaderResult(requestCode, errorData);
            }
        });
        loader.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int requestCode, String errorData) {
                postLoaderError(requestCode, errorData);
            }
        });

        loading = true;
        updateProgress();
    }

    private void startHistoryLoader(String reason) {
        // Same setup as startLoader, but for the RmWebService used for history categories, which
        // names its success setter setResultListener.
        message = reason;

        historyLoader = new RmWebService(this, this);
        historyLoader.setResultListener(new ResultListener() {
            @Override
            public void onResult(int requestCode, String errorData) {
                postLoaderResult(requestCode, errorData);
            }
        });
        historyLoader.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int requestCode, String errorData) {
                postLoaderError(requestCode, errorData);
            }
        });

        loading = true;
        updateProgress();
    }

    /**
     * Makes the progress dialog display if any async task is still being processed.
     */
    public void updateProgress() {
        if (loading) {
            if (!progressDialog.isShowing())
                showProgress();
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Shows the progress dialog.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Once the default text is used it stays in message for later calls, until a new reason is
        // set.
        message = (message.equals("") ? "Loading rmAppSuite data..." : message);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by the user, so only onLoaderResult or onLoaderError ends
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Triggers the loader result on the main UI thread.
     *
     * @param requestCode
     * @param data
     */
    public void postLoaderResult(final int requestCode, final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoaderResult(requestCode, data);
            }
        });
    }

    /**
     * Triggers the loader error on the main UI thread.
     *
     * @param requestCode
     * @param data
     */
    public void postLoaderError(final int requestCode, final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoaderError(requestCode, data);
            }
        });
    }

    /**
     * Called when a loader successfully returns data on the main UI thread.
     *
     * @param requestCode
     * @param data
     */
    public void onLoaderResult(int requestCode, String data) {
        // Loading is cleared before the result is dispatched so the picker opens without the
        // dialog over it.
        loading = false;
        updateProgress();

        // Request code 0 means data holds a message to show rather than a list.
        if (requestCode == 0)
            ToastUtils.showToast(rmcapture_detail.this, data);
        else if (requestCode == RMCaptureCode.GetTypes.getValue()) {
            // Kept so onActivityResult can find the chosen type's default sub item.
            results = loader.items;
            ComboSearchLauncher.launchWithList(this, results, "Options", 135);
        } else if (requestCode == RMCaptureCode.GetSubItems.getValue()) {
            ComboSearchLauncher.launchWithList(this, loader.items, "Options", 137);
        } else if (requestCode == IssueCode.GetHistCategories.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, historyLoader.lookupAdapter, "Options", 138);
        }

        // clear out the loader
        loader = null;
    }

    /**
     * Called when a loader returns an error on the main UI thread.
     *
     * @param requestCode
     * @param data
     */
    public void onLoaderError(int requestCode, String data) {
        // Errors from either loader end up here. Each error is shown as a toast and clears the
        // loading state.
        loading = false;
        updateProgress();

        ToastUtils.showToast(this, data);

        // clear out the loader
        loader = null;
    }
}
