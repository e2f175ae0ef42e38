package com.bririzo.merp.enterprise;

import android.content.Context;

/**
 * One licensing scheme: tells whether this device holds an active subscription, ends it, and
 * names the device to the licence server. A new instance comes from
 * PolicyManager.createManager(); init must run before the other calls.
 */
public interface IPolicyManager {

    /**
     * Binds the manager to a context. Must be called before any other method.
     */
    void init(Context context);

    /**
     * True only when the licence server has confirmed a licence for this device and the stored
     * confirmation is still in force.
     */
    boolean isSubscriptionActivated();

    /**
     * Asks the licence server to release this device's licence. The listener hears the outcome.
     */
    void deactivateSubscription(PolicyManager.PolicyOperationListener listener);

    /**
     * Identifier of this device as the licence server knows it, or null before init.
     */
    String getDeviceIdentifier();
}
