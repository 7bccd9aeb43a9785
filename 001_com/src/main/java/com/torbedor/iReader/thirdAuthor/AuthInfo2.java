package com.torbedor.iReader.thirdAuthor;

/** What a third-party authorization returns: the user id on that platform, its token and the token's life in seconds. */
public class AuthInfo2 {
    public String userId;
    public String accessToken;
    public long expiresIn;
}
