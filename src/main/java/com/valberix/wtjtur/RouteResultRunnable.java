/*
 * Runnable that stores a ProgressDialog, a message, a walk flag, a title and a
 * MainActivity.WtjRouteResult, then on run passes them with the activity to the static
 * MainActivity.showRoute.
 */
package com.valberix.wtjtur;

import android.app.ProgressDialog;

// Runnable class Lambda para classe: MainActivity
public final class RouteResultRunnable implements Runnable {
    public final MainActivity activity;
    public final ProgressDialog dialog;
    public final String message;
    public final boolean walk;
    public final String title;
    /**
     * Stored as given with no null check, so a null route reaches showRoute as is.
     */
    public final MainActivity.WtjRouteResult route;

    public RouteResultRunnable(MainActivity a, ProgressDialog dialog, String message, boolean walk, String title, MainActivity.WtjRouteResult route) {
        this.activity = a;
        this.dialog = dialog;
        this.message = message;
        this.walk = walk;
        this.title = title;
        this.route = route;
    }

    @Override public void run() {
        MainActivity.showRoute(this.activity, this.dialog, this.message, this.walk, this.title, this.route);
    }
}
