package com.valberix.wtjtur;

import android.app.Dialog;
import android.view.View;

// Listener de clique Lambda para classe: MainActivity
public final class MainActivityClickListener290 implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;
    public final double lat;
    public final double lon;

    public MainActivityClickListener290(MainActivity a, Dialog d, double lat, double lon) {
        this.activity = a;
        this.dialog = d;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Same captured values as listener 291 but forwards to a different MainActivity method; the
     * clicked view goes last.
     */
    @Override public void onClick(View v) {
        MainActivity.$r8$lambda$aIp9m1BRjQ2SVAgxsawU9Ccij2Q(this.activity, this.dialog, this.lat, this.lon, v);
    }
}
