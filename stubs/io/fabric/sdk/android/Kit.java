// Stand-in for Fabric's io.fabric.sdk.android.Kit: the crash-reporting service is not served.
package io.fabric.sdk.android;

/**
 * Base of the kits handed to Fabric.with.
 */
public abstract class Kit {
}
