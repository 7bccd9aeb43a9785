/*
 * Each call carries the range bounds together with the current value, so a listener can place the
 * value without any other state.
 */
package com.torbedor.iReader.View.box.listener;

/** The value of a Line_Aliquots_Seek: while it changes, and once it has settled. */
public interface ListenerAliquotSeek {
    void onValueChanging(int maxValue, int minValue, int currentValue);

    void onValueChanged(int maxValue, int minValue, int currentValue);
}
