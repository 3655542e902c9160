/*
 * Click listener that stores a MainActivity, a boolean array and three TextViews at construction
 * and, on each click, passes them with the clicked view to the static MainActivity.toggleActivity.
 */
package com.valberix.wtjtur;

import android.view.View;
import android.widget.TextView;

// Listener de clique Lambda para classe: MainActivity
public final class ActivityToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Held by reference rather than copied, so any element written through this array is visible
     * to the code that created this listener.
     */
    public final boolean[] flags;
    public final TextView label1;
    public final TextView label2;
    public final TextView label3;

    public ActivityToggleClickListener(MainActivity a, boolean[] flags, TextView l1, TextView l2, TextView l3) {
        this.activity = a;
        this.flags = flags;
        this.label1 = l1;
        this.label2 = l2;
        this.label3 = l3;
    }

    @Override public void onClick(View v) {
        MainActivity.toggleActivity(this.activity, this.flags, this.label1, this.label2, this.label3, v);
    }
}
