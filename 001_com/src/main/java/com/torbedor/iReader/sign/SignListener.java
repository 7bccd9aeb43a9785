/*
 * Callback contract for sign listeners, with three bit flags and FLAG_SEVEN, their union 1 | 2 | 4
 * = 7.
 */
package com.torbedor.iReader.sign;

public interface SignListener {

    int FLAG_ONE = 1;
    int FLAG_TWO = 1 << 1;
    int FLAG_FOUR = 1 << 2;

    int FLAG_SEVEN = FLAG_ONE | FLAG_TWO | FLAG_FOUR;

    boolean isAvailable();


    void onStateChanged(int newState);


    void onRefresh();


    void onStop();

}
