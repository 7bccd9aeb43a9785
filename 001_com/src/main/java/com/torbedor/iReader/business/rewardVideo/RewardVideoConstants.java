/*
 * Holds the Bundle keys and the no-fill code shared by reward-video requests; RewardVideoPreloader
 * writes the same key strings as literals.
 */
package com.torbedor.iReader.business.rewardVideo;

import com.android.internal.util.Predicate;

public class RewardVideoConstants {
    /**
     * Same value as TTSplash.API_NO_FILL, the code reported when a request succeeds but returns no
     * ad.
     */
    public final static int NO_FILL_CODE = 100;

    public final static String SUCCESS = "reward_video_success";
    public final static String ACTION = "reward_video_action";
    public final static String LOG_SOURCE = "reward_video_log_source";

    public static final String BOOK_ID = "reward_video_book_id";
    public static final String CHAPTER_INDEX = "reward_video_chapter_index";


    public static final String BOOK_NAME = "reward_video_book_name";

    public static final String POSITION = "reward_video_position";
    public static final String PRE_LOAD = "reward_video_pre_load";
    public static final String CODE_ID = "reward_video_code_id";

    public RewardVideoConstants() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
