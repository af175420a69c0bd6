package model;

/**
 * A point to mark on the map, with the text shown for it.
 */
public class MapPin {

    private final double latitude;
    private final double longitude;
    private final String title;

    public MapPin(double latitude, double longitude, String title) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getTitle() { return title; }
}
