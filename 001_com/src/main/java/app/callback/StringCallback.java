/*
 * Single callback delivering one String result to its implementer.
 */
package app.callback;

public interface StringCallback {

    void onResult(String value);
}
