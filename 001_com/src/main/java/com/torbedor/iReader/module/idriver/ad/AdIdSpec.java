/*
 * Packs an ad type and a counter into one int.
 */
package com.torbedor.iReader.module.idriver.ad;

/**
 * An ad id in one int: the type in the top byte, the counter in the low 24 bits.
 */
public class AdIdSpec {

    public static int makeAdIdSpec(int type, int id) {
        // The type is masked, not shifted, so it must already sit in the top byte: type 0x03000000
        // with id 0x01000005 gives 0x03000005, while type 3 gives a type of 0.
        return (type & 0xFF000000) | (id & 0x00FFFFFF);
    }
}
