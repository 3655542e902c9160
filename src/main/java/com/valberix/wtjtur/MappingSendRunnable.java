/*
 * Runnable that holds a latitude, longitude and JSON array of points and, when run, passes them
 * with its MainActivity to the static MainActivity.sendMappingQueue, adding no logic of its own.
 */
package com.valberix.wtjtur;

import org.json.JSONArray;

// Runnable class Lambda para classe: MainActivity
public final class MappingSendRunnable implements Runnable {
    public final MainActivity activity;
    public final double lat;
    public final double lon;
    public final JSONArray points;

    public MappingSendRunnable(MainActivity a, double lat, double lon, JSONArray points) {
        this.activity = a;
        this.lat = lat;
        this.lon = lon;
        this.points = points;
    }

    @Override public void run() {
        MainActivity.sendMappingQueue(this.activity, this.lat, this.lon, this.points);
    }
}
