/*
 * Package-private constants. FILE_DIR is read from PATH.getLogDir once, when the class is first
 * loaded, so a later change to that path is not seen here.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.app.PATH;

/**
 * Where SettingsUploader writes the settings and shelf records that SdCardFileTask then uploads:
 * files named sdfile_ + FILE_PREFIX + _ + session id in FILE_DIR.
 */
class UploadFileConstants {
    static final String FILE_DIR = PATH.getLogDir();
    static final String FILE_PREFIX = "settings";
}
