/*
 * Callback interface with one method that receives the new nick name and avatar URL together.
 */
package com.torbedor.iReader.account;

/** Told when the signed-in user's nick name or avatar changes. */
public interface ProfileListener {
    void onProfileChanged(String nick, String avatarUrl);
}
