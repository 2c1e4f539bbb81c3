// Stand-in for the ad network's mediation SDK: the placement (and its reward) of a rewarded video.
package com.ironsource.mediationsdk.model;

/**
 * Empty here, unlike the ad SDK's Placement, which gives the placement name, the reward name and
 * the reward amount.
 */
public class Placement {
}
