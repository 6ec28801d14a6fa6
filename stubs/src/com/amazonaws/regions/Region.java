/*
 * Stand-in for Region (com.amazonaws:aws-android-sdk-core), which no package registry serves: one region, named as
 * its Regions value.
 */
package com.amazonaws.regions;

public class Region {
    private final Regions mRegion;

    private Region(Regions region) {
        mRegion = region;
    }

    public static Region getRegion(Regions region) {
        return new Region(region);
    }

    public String getName() {
        return mRegion.getName();
    }
}
