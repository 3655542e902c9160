/*
 * Runnable that captures a MainActivity, a coordinate pair, a JSON points array, a title, a
 * message and a ProgressDialog, and on run hands all of them unchanged to the static
 * MainActivity.showPublished.
 */
package com.valberix.wtjtur;

import android.app.ProgressDialog;

import org.json.JSONArray;

// Runnable class Lambda para classe: MainActivity
public final class PublishedStreetsRunnable implements Runnable {
    public final MainActivity activity;
    public final double lat;
    public final double lon;
    public final JSONArray points;
    public final String title;
    public final String message;
    /**
     * Stored by reference, so showPublished receives the same dialog instance the creator holds.
     */
    public final ProgressDialog dialog;

    public PublishedStreetsRunnable(MainActivity activity, double lat, double lon, JSONArray points, String title, String message, ProgressDialog dialog) {
        this.activity = activity;
        this.lat = lat;
        this.lon = lon;
        this.points = points;
        this.title = title;
        this.message = message;
        this.dialog = dialog;
    }

    @Override public void run() {
        MainActivity.showPublished(this.activity, this.lat, this.lon, this.points, this.title, this.message, this.dialog);
    }
}
