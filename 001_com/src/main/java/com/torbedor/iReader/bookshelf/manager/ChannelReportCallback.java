package com.torbedor.iReader.bookshelf.manager;

/**
 * What the shelf hands to ChannelReporter.setup with the user's old-user flag ("Y" or "N"): the
 * receiver of the channel report's answer. The shelf calls none of its members; the reporter
 * defines what it reports back.
 */
public class ChannelReportCallback {
}
