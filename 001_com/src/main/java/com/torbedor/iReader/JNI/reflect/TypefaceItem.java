/*
 * A package-private pair of fields with no behavior, holding a Typeface beside its source File.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import java.io.File;

/**
 * A loaded typeface and the font file that it came from.
 */
class TypefaceItem {
    File file;
    Typeface tf;
}
