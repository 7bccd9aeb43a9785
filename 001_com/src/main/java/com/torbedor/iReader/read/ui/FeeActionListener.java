/*
 * A two-way result callback for a fee or order dialog.
 */
package com.torbedor.iReader.read.ui;

/**
 * Outcome of a fee or order dialog: confirmed or cancelled.
 */
public interface FeeActionListener {
    void onConfirm();

    void onCancel();
}
