package com.torbedor.iReader.office;

import android.support.v4.content.FileProvider;

/**
 * The file provider under the authority that WpsOpener hands files to WPS with
 * ("com.vellelor.xincao.likan.provider"); the support library's FileProvider serves one authority a
 * manifest entry, and the app's own ".fileprovider" has the other.
 */
public class WpsFileProvider extends FileProvider {
}
