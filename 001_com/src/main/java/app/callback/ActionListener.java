/*
 * Listener receiving an action code, an id and a value; the CODE_ constants hold code values from
 * 1 to 32.
 */
package app.callback;

public interface ActionListener {

    int CODE_A = 1;
    int CODE_B = 2;
    int CODE_C = 10;
    int CODE_D = 11;
    int CODE_E = 12;
    int CODE_F = 13;
    int CODE_G = 14;
    int CODE_H = 15;
    int CODE_I = 21;
    int CODE_J = 22;
    int CODE_K = 23;
    int CODE_L = 31;
    int CODE_M = 32;

    void onAction(int code, int id, int value);
}
