// Stand-in for the ad network's mediation SDK: the placement (and its reward) of a rewarded video.
package com.ironsource.mediationsdk.model;

public class Placement {
    public final String placementName;
    public final String rewardName;
    public final int rewardAmount;

    public Placement(String placementName, String rewardName, int rewardAmount) {
        this.placementName = placementName;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    @Override
    public String toString() {
        return placementName + " (" + rewardAmount + " " + rewardName + ")";
    }
}
