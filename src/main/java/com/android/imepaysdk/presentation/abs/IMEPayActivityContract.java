/*
 * Operations an activity offers its screens: a progress bar with a message, a toast, and adding or
 * replacing a fragment in a container.
 */
package com.android.imepaysdk.presentation.abs;

import androidx.fragment.app.Fragment;

public interface IMEPayActivityContract {
    void showProgressBar(boolean show, String message);
    void addFragment(int containerId, Fragment fragment, boolean popAnimation);
    void replaceFragment(int containerId, Fragment fragment, boolean popAnimation);
    void showToast(String message);
}
