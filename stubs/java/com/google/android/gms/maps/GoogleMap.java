// Stand-in for Google Maps' GoogleMap: keeps markers, camera and listeners in memory, each marker a pin view.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Imitates a map as a FrameLayout of marker pins without map imagery; each layout pass places
 * every pin by its Web Mercator offset from the camera target, scaled by zoom.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** The map's view: one pin per marker, placed by the camera in Web Mercator pixels. */
    final FrameLayout view;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                for (int i = 0; i < getChildCount(); i++) {
                    place(getChildAt(i));
                }
            }
        };
    }

    private void place(View pin) {
        double scale = 256 * Math.pow(2, cameraZoom) * view.getResources().getDisplayMetrics().density;
        LatLng position = ((Marker) pin.getTag()).getPosition();
        pin.setTranslationX((float) ((x(position) - x(cameraTarget)) * scale) + (view.getWidth() - pin.getWidth()) / 2f);
        pin.setTranslationY((float) ((y(position) - y(cameraTarget)) * scale) + view.getHeight() / 2f - pin.getHeight());
    }

    private static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Like the real map, refuses without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    /** The device's last known GPS fix, or null while my location is off or there is none. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        view.requestLayout();
    }

    public void clear() {
        view.removeAllViews();
    }

    /** A click on the marker's pin goes to the marker click listener. */
    public Marker addMarker(MarkerOptions options) {
        ImageView pin = new ImageView(view.getContext());
        final Marker marker = new Marker(pin, options);
        // Without an icon the pin stays blank, where the real map draws a default marker.
        if (options.getIcon() != null) {
            pin.setImageResource(options.getIcon().resourceId);
        }
        pin.setContentDescription(options.getTitle());
        pin.setTag(marker);
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The return value is ignored, so false never gives the real map's default of
                    // centring on the marker and showing its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }
}
