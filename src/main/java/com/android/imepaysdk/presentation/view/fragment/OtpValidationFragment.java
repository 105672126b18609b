/*
 * Collects a one-time password and drives a two-step check through the presenter. Submit sends the
 * typed OTP, along with the msisdn, module, merchant code and credentials from the host's
 * ArgsModel, to validateOTP. The presenter answers in onOTPValidation; a valid OTP triggers
 * validatePaymentParams, whose outcome arrives in onPaymentResultRecieved and is forwarded to the
 * host activity as a PaymentTransactionListener. The click and text listeners are live only
 * between onStart and onStop, and toasts and the progress bar are delegated to the activity
 * through IMEPayActivityContract.
 */
package com.android.imepaysdk.presentation.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.imepaysdk.R;
import com.android.imepaysdk.presentation.abs.BaseFragmentListener;
import com.android.imepaysdk.presentation.abs.IMEPayActivityContract;
import com.android.imepaysdk.presentation.abs.OTPValidationFragmentContract;
import com.android.imepaysdk.presentation.presenter.OTPValidationFragmentPresenterImpl;
import com.android.imepaysdk.presentation.view.activity.IMEPayActivity;

/**
 * Fragment for the OTP validation
 */
public class OtpValidationFragment extends BaseFragment implements View.OnClickListener, OTPValidationFragmentContract.OTPValidationFragmentViewContract {

    // presenter object for this fragment MVP
    private OTPValidationFragmentContract presenter;

    //edit text containing the sent OTP
    EditText otpEditTxt;

    //UI Button objects
    Button submitBtn;

    //fragment Activity parameters
    private IMEPayActivity.ArgsModel params;

    /**
     * One watcher instance, created in init, so the exact object added in onStart can be removed
     * again in onStop.
     */
    private OTPNumberTextWatcher otpNumberTextWatcher;

    /**
     * Default Constructor
     */
    public OtpValidationFragment() {
    }

    /**
     * Listener callback to notify transaction process is completed or not
     */
    public interface PaymentTransactionListener extends BaseFragmentListener {
        /**
         * On failure this fragment passes an empty transactionId; on success it passes the id
         * received from the presenter.
         */
        void onPaymentProcessCompletion(boolean isSuccess, int transactionStatus, String message, String transactionId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp_validation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View Initialization
        otpEditTxt = view.findViewById(R.id.fragmentOTP_edTxtOtp);
        submitBtn = view.findViewById(R.id.fragmentOTP_submitBtn);
        // Must run after both findViewById calls, because init focuses otpEditTxt and the delayed
        // task later uses it.
        init();
    }

    //init code to be done here
    private void init() {

        //set the MVP for the OTP
        presenter = new OTPValidationFragmentPresenterImpl(this);
        otpEditTxt.requestFocus();

        // prompt the keyboard to open programatically
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(otpEditTxt);
            }
        }, 200);
        otpNumberTextWatcher = new OTPNumberTextWatcher();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached here and detached in onStop, so a stop/start cycle does not stack
        // a second copy of the watcher on the EditText.
        submitBtn.setOnClickListener(this);
        otpEditTxt.addTextChangedListener(otpNumberTextWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        submitBtn.setOnClickListener(null);
        otpEditTxt.removeTextChangedListener(otpNumberTextWatcher);
    }


    /**
     * Both overloads read the arguments, so params is set whichever one the framework invokes; if
     * both run, the second read just overwrites the first.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getDataFromActivity(context);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        getDataFromActivity(activity);
    }

    // get the data from Arguments passed by the Activity
    private void getDataFromActivity(Context context) {
        // If the host does not implement PaymentTransactionListener, the cast fails and is only
        // logged, and params keeps its previous value.
        try {
            //get the arguments from the activity
            params = ((PaymentTransactionListener) context).getArguments();

        } catch (ClassCastException e) {
            Log.d("", context.getClass().getSimpleName() + "didn't implement PaymentTransactionListener listener");
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        String msisdn = params.getMsisdn();
        String uname = params.getUser();
        String password = params.getPassword();
        String module = params.getModule();
        String merchantCode = params.getMerchantCode();

        // The raw EditText text is sent as is, with no length or digit check here; its validity
        // comes back through onOTPValidation.
        presenter.validateOTP(otpEditTxt.getText().toString(), msisdn, module, merchantCode, uname, password);
    }

    @Override
    public void showMessage(String message) {
        ((IMEPayActivityContract) getActivity()).showToast(message);
    }

    @Override
    public void onPaymentResultRecieved(String transactionId, String resposneMessage, int STATUS) {
        hideKeyboard();
        // Status 100 and 101 both report success with the transaction id, and -1 reports failure
        // with an empty id; any other status hides the keyboard but notifies nobody.
        switch (STATUS) {

            case -1:
                ((PaymentTransactionListener) getActivity()).onPaymentProcessCompletion(false, STATUS, resposneMessage, "");
                break;

            case 100:
                ((PaymentTransactionListener) getActivity()).onPaymentProcessCompletion(true, STATUS, resposneMessage, transactionId);
                break;

            case 101:
                ((PaymentTransactionListener) getActivity()).onPaymentProcessCompletion(true, STATUS, resposneMessage, transactionId);
                break;


        }
    }

    @Override
    public void onOTPValidation(boolean isValid, String errroMessage) {
        String token = "";
        String uname = "";
        String password = "";
        String merchantCode = "";
        String amount = "";
        String refId = "";
        String msisdn = "";
        String pin = "";
        String module = "";

        // Only a valid OTP moves on to payment validation, using the token and pin from the
        // arguments; an invalid one ends the flow at once with status -1 and the presenter's error
        // message.
        if (isValid) {
            token = params.getToken();
            uname = params.getUser();
            password = params.getPassword();
            merchantCode = params.getMerchantCode();
            amount = params.getAmount();
            refId = params.getRefId();
            msisdn = params.getMsisdn();
            module = params.getModule();
            pin = params.getPin();

            presenter.validatePaymentParams(uname, password, merchantCode, module, amount, refId, msisdn, pin, token);

        } else {
            ((PaymentTransactionListener) getActivity()).onPaymentProcessCompletion(false, -1, errroMessage, "");
        }
    }

    @Override
    public void showLoadingDialog(boolean action, String message) {
        ((IMEPayActivityContract) getActivity()).showProgressBar(action, message);
    }


    private class OTPNumberTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires whenever the text length becomes exactly 4. For example, typing a fifth digit
            // does not fire it, but deleting back to four digits hides the keyboard again.
            if (s.toString().length() == 4) {
                //hide the keyboard once four digits are entered
                hideKeyboard();
            }
        }
    }

}
