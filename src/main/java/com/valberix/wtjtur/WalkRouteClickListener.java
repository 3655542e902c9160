/*
 * Click listener that keeps a MainActivity, a Dialog and a coordinate pair and on each click
 * forwards them, with the clicked view last, to the static MainActivity.routeOnFoot.
 */
package com.valberix.wtjtur;

import android.app.Dialog;
import android.view.View;

// Listener de clique Lambda para classe: MainActivity
public final class WalkRouteClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;
    public final double lat;
    public final double lon;

    public WalkRouteClickListener(MainActivity a, Dialog d, double lat, double lon) {
        this.activity = a;
        this.dialog = d;
        this.lat = lat;
        this.lon = lon;
    }

    @Override public void onClick(View v) {
        MainActivity.routeOnFoot(this.activity, this.dialog, this.lat, this.lon, v);
    }
}
