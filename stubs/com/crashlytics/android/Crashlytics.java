// Stand-in for com.crashlytics.android.Crashlytics: the crash-reporting service is not served.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * A kit that reports nothing.
 */
public class Crashlytics extends Kit {
}
