/*
 * Truncates the exact decimal value of a float to seven places and returns it as text.
 */
package com.torbedor.iReader.idea;

import java.math.BigDecimal;

public class FloatFormat {

    public static String format(float f){
        BigDecimal b = new BigDecimal(f);
        f = b.setScale(7, BigDecimal.ROUND_DOWN).floatValue();
        return String.valueOf(f);
    }
}
