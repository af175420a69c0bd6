/*
 * Shows every upload queue entry in a swipeable list and lets the user refresh it or clear
 * finished uploads. loadUploads reads UploadRepository and rebuilds the adapter and swipe
 * handling. Swipe-to-refresh and the remove-all menu entry both reload through onRefresh. The menu
 * also toggles the automatically_remove_successful_uploads setting, and onPrepareOptionsMenu
 * copies the stored value back into the checkbox each time the menu is prepared.
 */
package com.talvero.rmappsuite;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talvero.rmappsuite.adapter.UploadQueueAdapter;
import app.inspection.model.ScheduleEntry;
import app.util.SwipeDecorations;

import java.util.List;

public class upload_status extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    List<ScheduleEntry> uploads;
    RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.upload_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // recyclerView has to be found before loadUploads, which uses it.
        initSwipeRefresh();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadUploads();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_item_remove_successful_checkbox) {
            // Checkable menu items do not toggle themselves, so the state is flipped here and
            // saved with apply, which writes in the background.
            item.setChecked(!item.isChecked());
            SharedPreferences.Editor editor = rmAppSuite.getSettings().edit();
            editor.putBoolean("automatically_remove_successful_uploads", item.isChecked());
            editor.apply();
        } else if (item.getItemId() == R.id.menu_item_remove_successful_all) {
            // After completed uploads are deleted the list is reloaded so they disappear.
            UploadRepository.deleteCompletedUploads();
            onRefresh();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.upload_status_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        SharedPreferences settings = rmAppSuite.getSettings();
        // Defaults to false, so successful uploads stay until removed.
        boolean checked = settings.getBoolean("automatically_remove_successful_uploads", false);

        MenuItem m = menu.findItem(R.id.menu_item_remove_successful_checkbox);
        m.setChecked(checked);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        loadUploads();
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Loading is synchronous, so the spinner can be stopped as soon as loadUploads returns.
        swiper.setRefreshing(false);
    }

    private void initSwipeRefresh() {
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swiper.setRefreshing(false);
        swiper.setOnRefreshListener(this);
    }

    private void loadUploads() {
        // Each load replaces the list, layout manager and adapter with fresh ones built from the
        // repository.
        uploads = UploadRepository.getAllUploads();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        UploadQueueAdapter adapter = new UploadQueueAdapter(uploads,3000,this);
        adapter.setSelectable(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        attachItemTouch();
        addDividers();
    }

    private void attachItemTouch() {
        // The previous helper is detached first, so repeated loads leave a single swipe handler on
        // the list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        ItemTouchHelper.Callback touchDecor = SwipeDecorations.createSwipeCallback(this,recyclerView);
        itemTouchHelper = new ItemTouchHelper(touchDecor);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void addDividers() {
        // Adds the red background decoration from SwipeDecorations to the list.
        recyclerView.addItemDecoration( SwipeDecorations.createBackgroundDecoration(Color.RED) );
    }

}
