/*
 * Holds a set of public numeric constants, each named after its own value, and two static float
 * helpers. The curve view uses these helpers to parse a read count from text and divide it by a
 * total. The class keeps no state, and since every member is static no instance is needed.
 */
package com.torbedor.iReader.account.ui;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

public class ExperienceMath {

    public static final int COUNT_7 = 7;
    public static final float SIZE_35 = 35.0F;
    public static final float SIZE_45 = 45.0F;
    public static final float SIZE_25 = 25.0F;
    public static final float SIZE_60 = 60.0F;
    public static final float SIZE_30 = 30.0F;
    public static final float SIZE_15 = 15.0F;
    public static final float SPACE_30 = 30.0F;
    public static final float MARGIN_30 = 30.0F;
    public static final float MARGIN_10 = 10.0F;
    public static final float MARGIN_20 = 20.0F;
    public static final float LEVEL_27 = 27.0F;
    public static final float LEVEL_79 = 79.0F;
    public static final float LEVEL_227 = 227.0F;
    public static final float LEVEL_508 = 508.0F;
    public static final float LEVEL_959 = 959.0F;
    public static final float LEVEL_100000 = 100000.0F;
    public static final float STEP_83 = 83.0F;
    public static final float STEP_166 = 166.0F;
    public static final float STEP_287 = 287.0F;
    public static final float STEP_398 = 398.0F;
    public static final float STEP_460 = 460.0F;
    public static final float STEP_5000 = 5000.0F;
    public static final float EXPERIENCE_499140 = 499140.0F;
    /**
     * The exponent forms equal the digits in the names, e.g. 1.48806E06F is 1,488,060 and
     * 4.16196E06F is 4,161,960.
     */
    public static final float EXPERIENCE_1488060 = 1.48806E06F;
    public static final float EXPERIENCE_4161960 = 4.16196E06F;
    public static final float EXPERIENCE_9478440 = 9.47844E06F;
    public static final float EXPERIENCE_202800420 = 2.0280042E08F;
    public static final float EXPERIENCE_2099009900 = 2.0990099E09F;
    public static final int COUNT_1 = 1;
    /**
     * 60 minutes times 60 seconds.
     */
    public static final float SECONDS_PER_HOUR = 3600.0F;
    public static final float RATIO_0_3 = 0.3F;
    public static final float RATIO_0_6 = 0.6F;
    public static final float RATIO_0_75 = 0.75F;
    public static final float RATIO_0_9 = 0.9F;
    public static final float RATIO_0_95 = 0.95F;
    public static final float RATIO_1 = 1.0F;
    public static final float DIMEN_16 = 16.0F;
    public static final float DIMEN_10 = 10.0F;
    public static final float DIMEN_32 = 32.0F;
    public static final float DIMEN_25 = 25.0F;
    public static final float DIMEN_17 = 17.0F;
    public static final float DIMEN_13 = 13.0F;
    public static final float DIMEN_20 = 20.0F;
    public static final float GAP_10 = 10.0F;
    public static final float DIMEN_36 = 36.0F;
    public static final float HOUR_0 = 0.0F;
    public static final float HOUR_2 = 2.0F;
    public static final float HOUR_7 = 7.0F;
    public static final float HOUR_13 = 13.0F;
    public static final float HOUR_19 = 19.0F;
    public static final float HOUR_22 = 22.0F;
    public static final int COUNT_2 = 2;
    public static final int PAIR_COUNT = 2;
    public static final int COUNT_6 = 6;
    public static final int SEGMENT_COUNT = 6;
    public static final int PART_COUNT = 6;
    public static final float SCALE_1_5 = 1.5F;
    public static final float SCALE_1_2 = 1.2F;
    public static final float FACTOR_1_5 = 1.5F;
    public static final float FACTOR_1_2 = 1.2F;
    public static final int COUNT_5 = 5;
    public static final float WIDTH_3 = 3.0F;
    public static final float WIDTH_4 = 4.0F;
    public static final int PERIOD_COUNT = 6;
    public static final float WIDTH_1 = 1.0F;
    public static final float MARGIN_16 = 16.0F;
    public static final float MARGIN_40 = 40.0F;
    public static final float MARGIN_50 = 50.0F;
    public static final float MARGIN_85 = 85.0F;
    public static final float PADDING_40 = 40.0F;
    public static final float PADDING_4 = 4.0F;
    public static final float PADDING_7 = 7.0F;

    public ExperienceMath() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Plain float division with no zero check: under IEEE 754 a zero divisor gives infinity, or
     * NaN for 0 / 0, instead of an exception, and callers receive that value unchanged. Example:
     * divide(30, 120) returns 0.25.
     */
    public static float divide(float a, float b) {
        return a / b;
    }

    /**
     * Returns the parsed value, e.g. 12.5 for "12.5", or 0 after logging when parsing throws, as
     * for "abc" or a null argument; a failed parse and a real "0" give the same result.
     */
    public static float parseFloatSafe(String str) {
        float result = 0;
        try {
            result = Float.parseFloat(str);
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }
}
