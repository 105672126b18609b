/*
 * Shared view calls for a message and a loading dialog, which each screen's view contract extends.
 */
package com.android.imepaysdk.presentation.abs;

public interface BaseContract {
    void showMessage(String message);
    void showLoadingDialog(boolean loading, String message);
}
