/* Stand-in for Fabric's kit type (a crash-reporting service). */
package io.fabric.sdk.android;

public abstract class Kit {
}
