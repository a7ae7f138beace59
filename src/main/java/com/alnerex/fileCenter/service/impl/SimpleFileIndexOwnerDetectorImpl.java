/*
 * Builds an Owner for any owner id from the id itself and the one configured business id, which is
 * passed twice.
 */
package com.alnerex.fileCenter.service.impl;

public class SimpleFileIndexOwnerDetectorImpl extends FileIndexOwnerDetector {

    private String businessId;

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    protected Owner getOwner(String ownerId) {
        return new Owner(ownerId, businessId, businessId);
    }
}
