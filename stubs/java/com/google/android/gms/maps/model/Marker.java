// Stand-in for Google Maps' Marker: holds its options' values; info window and removal go
// through the owning GoogleMap (via Host, an internal hook GoogleMap implements).
package com.google.android.gms.maps.model;

public final class Marker {
    /** Internal: implemented by GoogleMap, which owns the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        boolean isInfoWindowShown(Marker marker);
        void remove(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private float zIndex;

    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) host.hideInfoWindow(this);
    }

    /** Asks the map's InfoWindowAdapter for the window (getInfoWindow, else getInfoContents). */
    public void showInfoWindow() { host.showInfoWindow(this); }
    public boolean isInfoWindowShown() { return host.isInfoWindowShown(this); }
    public void remove() { host.remove(this); }
}
