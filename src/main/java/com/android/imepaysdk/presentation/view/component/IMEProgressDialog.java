/*
 * Modal progress dialog built from an inflated layout with a tinted indeterminate spinner and one
 * line of text. setMessage stores the text that onCreateDialog writes into the view, so it has to
 * be called before the dialog is shown. onDestroyView clears the stored text, so each new showing
 * needs a fresh setMessage.
 */
package com.android.imepaysdk.presentation.view.component;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.imepaysdk.R;

public class IMEProgressDialog extends DialogFragment {

    TextView progressBarTxt;
    private ProgressBar progressBar;
    private String message = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_imeprogressbar, null);

        progressBarTxt = view.findViewById(R.id.imeProgressDialogTextView);
        progressBar = view.findViewById(R.id.imePayProgressDialog);

        progressBarTxt.setText(message);
        setProgressBarRed();

        builder.setView(view);
        // Not cancelable, so back or an outside tap cannot dismiss it; the owner has to dismiss
        // it.
        setCancelable(false);
        return builder.create();
    }

    private void setProgressBarRed() {

        // Below API 23 (M) the one-argument getColor is used; from M on, the theme-aware overload
        // is called with a null theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ime_paycolorPrimary), PorterDuff.Mode.SRC_IN);

        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ime_paycolorPrimary, null), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBarTxt.setText(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        message = "";
    }
}
