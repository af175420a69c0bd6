// Stand-in for Google Maps' Marker: a marker on the map, shown by its pin view.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewParent;

public final class Marker {
    private final View pin;
    private final LatLng position;
    private final String title;

    public Marker(View pin, MarkerOptions options) {
        this.pin = pin;
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** A map shows one info window at a time: the map's view remembers whose it is. */
    public boolean isInfoWindowShown() {
        ViewParent map = pin.getParent();
        return map != null && ((View) map).getTag() == this;
    }

    public void showInfoWindow() {
        if (pin.getParent() != null) {
            ((View) pin.getParent()).setTag(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            ((View) pin.getParent()).setTag(null);
        }
    }
}
