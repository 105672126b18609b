/*
 * Asks the user for a mobile number and passes it to the host activity, which must implement
 * MsisdnPromptListener. The field takes focus when the view is created and the keyboard is
 * requested shortly after. The click and text listeners are attached in onStart and detached in
 * onStop, so they act only while the fragment is started.
 */
package com.android.imepaysdk.presentation.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.android.imepaysdk.R;
import com.android.imepaysdk.presentation.abs.BaseFragmentListener;

public class MsisdnPromptFragment
        extends BaseFragment
        implements View.OnClickListener {

    /*
     * Variable Declaration
     */
    EditText msisdnEdTxt;
    Button okButton;

    private MobileNumberTextWatcher mobileNumberTextWatcher;

    /*
     * Interface Declaration
     */
    public interface MsisdnPromptListener extends BaseFragmentListener {
        void setMsisdn(String msisdn);
    }

    /*
     * Android Life Cycle Methods
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msisdn_prompt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        msisdnEdTxt = view.findViewById(R.id.fragmentMsisdnPrompt_edTxtMsisdn);
        okButton = view.findViewById(R.id.fragmentMsisdnPrompt_btnSubmit);
        mobileNumberTextWatcher = new MobileNumberTextWatcher();
        msisdnEdTxt.requestFocus();
        // The keyboard request is delayed 200 ms so the field has taken focus and is attached to
        // its window first; an immediate request may be ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(msisdnEdTxt);
            }
        }, 200);
    }

    @Override
    public void onStart() {
        super.onStart();
        okButton.setOnClickListener(this);
        msisdnEdTxt.addTextChangedListener(mobileNumberTextWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        okButton.setOnClickListener(null);
        msisdnEdTxt.removeTextChangedListener(mobileNumberTextWatcher);
    }

    /*
     * User Defined Method
     */
    @Override
    public void onClick(View v) {
        // Invalid input is ignored silently: no message is shown and the keyboard stays up.
        if (validateMobile()) {
            hideKeyboard();
            ((MsisdnPromptListener) getActivity()).setMsisdn(msisdnEdTxt.getText().toString());
        }
    }

    private boolean validateMobile() {
        // Checks only the character count: exactly 10, e.g. "1234567890" passes while a
        // 9-character entry does not.
        return msisdnEdTxt.getText().length() == 10;
    }

    /*
     * Nested Class Declarations
     */
    private class MobileNumberTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Hides the keyboard once the tenth character is typed, the same length validateMobile
            // accepts.
            if (s.toString().length() == 10) {
                hideKeyboard();
            }
        }
    }
}
