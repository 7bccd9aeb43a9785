/*
 * Lets a text request hand back either its result or an error message.
 */
package url;

/** The answer of a request that gives text: the text, or an error message. */
public interface TextCallback {
    void onResult(String result);

    void onError(String error);
}
