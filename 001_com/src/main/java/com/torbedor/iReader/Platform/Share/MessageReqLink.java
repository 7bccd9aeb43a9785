/*
 * Adds one field to the image request; OtherShare puts mLinkURL after the shared text, separated
 * by a space.
 */
package com.torbedor.iReader.Platform.Share;

/** Share request for a link (a web page or a book's page), with a picture. */
public class MessageReqLink extends MessageReqImage {
    public String mLinkURL;

    public MessageReqLink(String title, String content, String summary, String pos, String type, String imageURL, String linkUrl) {
        super(title, content, summary, pos, type, imageURL);
        mLinkURL = linkUrl;
    }
}
