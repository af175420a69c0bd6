/*
 * Serializable record for one combo-search choice; ComboSearchLauncher fills one per entry and
 * ships the list inside an Intent extra.
 */
package com.talvero.rmappsuite;

import app.common.EntityType;

import java.io.Serializable;

public class ComboSearchItem implements Serializable {
    public String itemId;
    public String itemName;
    public String displayText;
    public Integer key;
    public EntityType service;
}
