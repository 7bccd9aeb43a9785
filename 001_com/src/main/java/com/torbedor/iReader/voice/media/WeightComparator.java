/*
 * Orders PlayerListener objects by ascending weight; both arguments are cast, so any other type
 * throws ClassCastException.
 */
package com.torbedor.iReader.voice.media;

import java.util.Comparator;

public class WeightComparator< I > implements Comparator {

    private static int counter = 1;

    public static int nextValue() {
        return ++counter;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareWeights((PlayerListener) lhs, (PlayerListener) rhs);
    }

    public int compareWeights(PlayerListener lhs, PlayerListener rhs) {

        // Weights 0 and 1 give -1, putting ProgressRecorder first.
        return lhs.getWeight() - rhs.getWeight();
    }
}
