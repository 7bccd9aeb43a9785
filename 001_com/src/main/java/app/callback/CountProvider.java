/*
 * Exposes a readable and writable integer count through getCount2 and setCount.
 */
package app.callback;

public interface CountProvider {

    int getCount2();

    void setCount(int count);
}
