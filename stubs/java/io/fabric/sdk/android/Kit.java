/* Stand-in for Fabric's kit type (io.fabric.sdk.android), which no registry serves. */
package io.fabric.sdk.android;

public abstract class Kit {
}
