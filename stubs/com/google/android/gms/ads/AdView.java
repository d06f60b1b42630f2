// Stand-in for the ad SDK's AdView: an empty view that keeps the request it is given.
// It shows no ad and makes no network call.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /**
     * The ad SDK's AdView has no such getter; it exists here only so tests can read what loadAd
     * stored.
     */
    public AdRequest getRequest() {
        return request;
    }
}
