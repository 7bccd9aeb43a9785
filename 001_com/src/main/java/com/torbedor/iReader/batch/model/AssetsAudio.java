/*
 * A single public list field with no behavior; callers read assetList directly.
 */
package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The server's answer to an audio asset query: the ids of the chapters that the user owns.
 */
public class AssetsAudio {
    public List<Integer> assetList;
}
