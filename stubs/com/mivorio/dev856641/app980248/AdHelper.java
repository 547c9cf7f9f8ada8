package com.mivorio.dev856641.app980248;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service's content-ad loader. It loads no ads; it puts one plain
 * placeholder view reading "Ad" into the screen's ad container.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container.getChildCount() == 0) {
            TextView placeholder = new TextView(activity);
            placeholder.setText("Ad");
            container.addView(placeholder);
        }
    }

    /**
     * The placeholder never changes, so there is nothing to refresh.
     */
    public static void refresh() {
    }
}
