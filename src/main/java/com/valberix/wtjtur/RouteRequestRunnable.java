/*
 * Runnable that defers a call to the static MainActivity.requestRoute, storing its eight arguments
 * at construction and passing them in the same order on run.
 */
package com.valberix.wtjtur;

import android.app.ProgressDialog;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

// Runnable class Lambda para classe: MainActivity
public final class RouteRequestRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Kept by reference, not copied, so changes made to this object before run executes reach
     * requestRoute.
     */
    public final JSONObject json;
    public final double lat;
    public final double lon;
    public final GeoPoint point;
    public final String label;
    public final ProgressDialog dialog;
    public final boolean walk;

    public RouteRequestRunnable(MainActivity a, JSONObject json, double lat, double lon, GeoPoint point, String label, ProgressDialog dialog, boolean walk) {
        this.activity = a;
        this.json = json;
        this.lat = lat;
        this.lon = lon;
        this.point = point;
        this.label = label;
        this.dialog = dialog;
        this.walk = walk;
    }

    @Override public void run() {
        MainActivity.requestRoute(this.activity, this.json, this.lat, this.lon, this.point, this.label, this.dialog, this.walk);
    }
}
