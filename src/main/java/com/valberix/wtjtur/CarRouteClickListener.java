package com.valberix.wtjtur;

import android.app.Dialog;
import android.view.View;

// Listener de clique Lambda para classe: MainActivity
public final class CarRouteClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;
    public final double lat;
    public final double lon;

    public CarRouteClickListener(MainActivity a, Dialog d, double lat, double lon) {
        this.activity = a;
        this.dialog = d;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Same captured values as WalkRouteClickListener but forwards to a different MainActivity method; the
     * clicked view goes last.
     */
    @Override public void onClick(View v) {
        MainActivity.routeByCar(this.activity, this.dialog, this.lat, this.lon, v);
    }
}
