/*
 * Single callback delivering one String of text to its implementer.
 */
package app.callback;

public interface TextCallback {

    void onText(String text);
}
