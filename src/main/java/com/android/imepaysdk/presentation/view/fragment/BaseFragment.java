/*
 * Shared keyboard helpers for the SDK's fragments: hideKeyboard hides the soft keyboard for this
 * fragment's window, and showKeyboard requests it for a given view.
 */
package com.android.imepaysdk.presentation.view.fragment;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

abstract class BaseFragment extends Fragment {
    public void hideKeyboard() {
        // A detached fragment has no activity or view, so the resulting NullPointerException is
        // caught and only logged.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (NullPointerException e) {
            Log.d("IMEEXCEPTION", "Null pointer while hiding keyboard");
        }
    }

    public void showKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (NullPointerException e) {
            Log.d("IMEEXCEPTION", "Null pointer while showing keyboard");
        }

    }
}
