/*
 * Deep link hooks whose defaults give no link and refuse every URI, so an implementer overrides
 * only what it handles.
 */
package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public interface DeeplinkHandler {

    default Uri getDeeplinkfromBundle(Bundle bundle) {
        return null;
    }

    default boolean openUri(Context context, Uri uri) {
        return false;
    }
}
