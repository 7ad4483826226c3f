// Stand-in for the Google Mobile Ads banner view: the ad service is not rebuilt, nothing is loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** load */
    public void a(AdRequest request) {
    }

    /** resume */
    public void a() {
    }

    /** pause */
    public void b() {
    }

    /** destroy */
    public void c() {
    }
}
