package com.torbedor.iReader.business.rewardVideo;

/**
 * The reward-video manager of one ad position, handed out by the ad module's binder
 * (IAdBinder.getRewardVideoManager). The app calls none of its members; the ad module is not here.
 */
public interface IVideoManager {
}
