package com.torbedor.iReader.plugin.search;

/**
 * Given by the search plugin when it opens a local book that may no longer exist.
 */
public interface ClearInvalidBookListener {
}
