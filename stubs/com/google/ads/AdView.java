/*
 * Stand-in for the ad SDK's banner view (com.google.ads.AdView): a plain empty view that shows no ad
 * and calls nothing. The real SDK and its ad service are not part of this build.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
