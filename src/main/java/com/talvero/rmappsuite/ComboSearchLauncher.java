/*
 * Turns either a key/value spinner adapter or a list of string maps into ComboSearchItem objects,
 * wraps them with a label in an ItemListHolder and starts system_combo_search for a result under
 * the caller's request code. Both entry points build the same extra and tag every item with
 * EntityType.rmServiceStatus. When the input is null or empty, both show a connection toast and
 * return without launching.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Intent;

import app.common.EntityType;
import app.util.ItemListHolder;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComboSearchLauncher {
    @SuppressWarnings("unchecked")
    public static void launchWithAdapter(Activity a, KeyValueSpinnerAdapter list, String listLabel, int reqCode) {
        Intent intent = new Intent(a, system_combo_search.class);
        ArrayList<ComboSearchItem> itemList = new ArrayList<ComboSearchItem>();
        ItemListHolder wrapper = new ItemListHolder();

        // listLabel is lower-cased for the toast, so it must not be null when this branch runs.
        if (list == null || list.getCount() == 0) {
            ToastUtils.showToast(a,"Unable to get " + listLabel.toLowerCase() + " information. Please check your connection and try again.");
            return;
        }
        ComboSearchItem item;
        for (int i = 0; i < list.getCount(); i++) {
            item = new ComboSearchItem();
            // Each item takes the adapter's display value as itemName and its int key, in adapter
            // position order; itemId stays null.
            item.itemName = list.valueAt(i);
            item.key = list.keyAt(i);
            item.service = EntityType.rmServiceStatus;
            itemList.add(item);
        }
        wrapper.setItems(itemList);
        wrapper.setLabel(listLabel);
        intent.putExtra("comboSearchWrapper", wrapper);
        a.startActivityForResult(intent, reqCode);
    }


    @SuppressWarnings("unchecked")
    public static void launchWithList(Activity a, List<HashMap<String, String>> list, String listLabel, int reqCode) {
        Intent intent = new Intent(a, system_combo_search.class);
        ArrayList<ComboSearchItem> itemList = new ArrayList<ComboSearchItem>();
        ItemListHolder wrapper = new ItemListHolder();

        if (list==null || list.size() == 0) {
            ToastUtils.showToast(a, "Unable to get " + listLabel.toLowerCase() + " information. Please check your connection and try again.");
            return;
        }

        ComboSearchItem item;
        for (int i = 0; i < list.size(); i++) {
            item = new ComboSearchItem();
            // Each map needs "itemname" and "itemid" entries, because a missing one gives null and
            // the toString call throws; key stays null on this path.
            item.itemName = list.get(i).get("itemname").toString();
            item.itemId = list.get(i).get("itemid").toString();
            item.service = EntityType.rmServiceStatus;
            itemList.add(item);
        }
        wrapper.setItems(itemList);

        wrapper.setLabel(listLabel);
        intent.putExtra("comboSearchWrapper", wrapper);
        a.startActivityForResult(intent, reqCode);
    }
}
