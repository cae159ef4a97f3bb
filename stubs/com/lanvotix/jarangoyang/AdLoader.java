package com.lanvotix.jarangoyang;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is fetched, and the screen's ad
 * container is hidden so the list gets its room.
 */
public class AdLoader {

	/**
	 * No ad is fetched; a non-null container is only set to GONE so it takes no room, and null is
	 * ignored.
	 */
	public static void loadBannerAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}
}
