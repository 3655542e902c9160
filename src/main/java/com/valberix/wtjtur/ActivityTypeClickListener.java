/*
 * Click listener that stores everything MainActivity.chooseActivityType takes (a string array, a
 * title, a layout, an array of layouts and three further string arrays) and hands them, plus the
 * clicked view, to that static method on every click.
 */
package com.valberix.wtjtur;

import android.view.View;
import android.widget.LinearLayout;

// Listener de clique Lambda para classe: MainActivity
public final class ActivityTypeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Held by reference rather than copied, so any element written through it is visible to the
     * code that created this listener.
     */
    public final String[] chosen;
    public final String title;
    public final LinearLayout layout;
    public final LinearLayout[] layouts;
    public final String[] optionKeys;
    public final String[] optionValues;
    public final String[] optionIcons;

    public ActivityTypeClickListener(MainActivity a, String[] chosen, String title, LinearLayout l, LinearLayout[] ls, String[] ks, String[] vs, String[] is) {
        this.activity = a;
        this.chosen = chosen;
        this.title = title;
        this.layout = l;
        this.layouts = ls;
        this.optionKeys = ks;
        this.optionValues = vs;
        this.optionIcons = is;
    }

    @Override public void onClick(View v) {
        MainActivity.chooseActivityType(this.activity, this.chosen, this.title, this.layout, this.layouts, this.optionKeys, this.optionValues, this.optionIcons, v);
    }
}
