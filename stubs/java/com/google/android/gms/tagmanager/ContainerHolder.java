/*
 * Stand-in for the Tag Manager ContainerHolder, which can't be had here.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

    private final Status mStatus;

    private final Container mContainer;

    ContainerHolder(Status status, Container container) {
        mStatus = status;
        mContainer = container;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Container getContainer() {
        return mContainer;
    }
}
