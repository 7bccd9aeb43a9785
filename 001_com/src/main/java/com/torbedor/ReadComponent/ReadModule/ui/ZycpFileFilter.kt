/*
 * Used as a FilenameFilter in which the directory argument is ignored and only the name decides.
 */
package com.torbedor.ReadComponent.ReadModule.ui

import android.text.TextUtils
import java.io.File
import java.io.FilenameFilter

/**
 * Accepts files whose names end with ".zycp".
 */
class ZycpFileFilter: FilenameFilter {
    override fun accept(
        dir: File,
        name: String
    ): Boolean {
        // The match is case-sensitive, so "a.ZYCP" is refused.
        return !TextUtils.isEmpty(name) && name.endsWith(".zycp")
    }

}
