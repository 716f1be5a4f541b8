/*
 * Stand-in for the ad library's banner view, which is not rebuilt here: a plain, empty View that
 * layouts can declare. No ad is requested, loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
