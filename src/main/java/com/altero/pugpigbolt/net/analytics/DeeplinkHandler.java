package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public interface DeeplinkHandler {

    /**
     * The link in a launch notification's extras, or null.
     */
    default Uri getDeeplinkfromBundle(Bundle bundle) {
        return null;
    }

    /**
     * Opens the link and returns true, or returns false when the link is not this handler's.
     */
    default boolean openUri(Context context, Uri uri) {
        return false;
    }
}
