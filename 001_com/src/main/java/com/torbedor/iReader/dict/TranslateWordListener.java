/*
 * Two TranslateOk overloads let a service return either raw definition data or a ready-built view;
 * a listener must implement all four methods.
 */
package com.torbedor.iReader.dict;

import android.view.View;

/**
 * Hears a translation: its definition (or a ready view of it), its cancelling with a reason, or
 * its failure.
 */
public interface TranslateWordListener {
    void TranslateOk(DictParaphrasisInfo info);

    void TranslateOk(View dictView);

    void TranslateCancel(String error);

    void TranslateError();
}
