package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;
import android.os.Bundle;

/**
 * Typed Bundle reads that exist from API 33.
 */
public final class Api33Helper {

    private Api33Helper() {
    }

    public static Uri getUri(Bundle extras) {
        return extras.getParcelable("native_notification_click_url", Uri.class);
    }
}
