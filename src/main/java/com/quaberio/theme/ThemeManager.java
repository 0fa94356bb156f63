package com.quaberio.theme;

import com.quaberio.ebsfm.R;

/**
 * The station's look as the player's notification shows it.
 */
public class ThemeManager {

    /**
     * The notification's small icon.
     */
    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    /**
     * Same text as the app_name string, for callers that have no Context.
     */
    public static String getStationName() {
        return "Surabaya Radio";
    }

}
