/*
 * Calls a fragment can make on its listener: toggle the toolbar (which may throw), show an exit
 * dialog, and get an IMEPayActivity.ArgsModel.
 */
package com.android.imepaysdk.presentation.abs;

import com.android.imepaysdk.presentation.view.activity.IMEPayActivity;

public interface BaseFragmentListener {
    void showToolbar(boolean appear) throws Exception;
    void showExitDialog();
    IMEPayActivity.ArgsModel getArguments();
}
