// Stand-in for Fabric's io.fabric.sdk.android.Fabric: the crash-reporting service is not served.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Accepts kits and starts nothing.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
