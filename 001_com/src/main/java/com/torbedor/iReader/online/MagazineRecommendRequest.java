package com.torbedor.iReader.online;

/** The recommendation package of a magazine. */
public class MagazineRecommendRequest extends RecommendRequest {

    public MagazineRecommendRequest(String url) {
        super(url);
    }
}
