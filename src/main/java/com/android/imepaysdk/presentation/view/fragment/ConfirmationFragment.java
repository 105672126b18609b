/*
 * Confirms a payment and collects the wallet PIN. On attach it takes the payment arguments from
 * the host, which must implement OtpValidationFragment.PaymentTransactionListener; onViewCreated
 * then shows amount, merchant, mobile number and any cashback. Submit checks the PIN length and
 * asks ConfirmationFragmentPresenterImpl to request an OTP. The presenter answers through
 * onOTPRecieved, which hands success, message and PIN to the host as an OTPRequestListener. Toasts
 * and loading dialogs also go to the host, cast to IMEPayActivityContract, so the host activity
 * must implement all three interfaces.
 */
package com.android.imepaysdk.presentation.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.imepaysdk.R;
import com.android.imepaysdk.presentation.abs.BaseFragmentListener;
import com.android.imepaysdk.presentation.abs.ConfirmationFragmentContract;
import com.android.imepaysdk.presentation.abs.IMEPayActivityContract;
import com.android.imepaysdk.presentation.presenter.ConfirmationFragmentPresenterImpl;
import com.android.imepaysdk.presentation.view.activity.IMEPayActivity;

public final class ConfirmationFragment
        extends BaseFragment
        implements ConfirmationFragmentContract.ConfirmationFragmentViewContract,
        View.OnClickListener {

    /*
     * Variable Declaration
     */
    TextView txtAmount;
    TextView txtMerchantName;
    TextView txtMobile;
    EditText edTxtWalletPin;
    TextView cashbackValue;
    Button btnSubmit;
    TextView btnCancel;

    Context context;
    /**
     * Set in getDataFromActivity during attach, so it is filled before onViewCreated reads it.
     */
    IMEPayActivity.ArgsModel params;

    ConfirmationFragmentContract confirmationFragmentContract;
    OtpValidationFragment.PaymentTransactionListener caller;

    private String uname;
    private String password;
    private String msisdn;
    /**
     * Holds the last submitted PIN; onOTPRecieved forwards it to the host, so it must stay
     * unchanged between submit and the presenter's reply.
     */
    private String pin;
    private String module;
    private String merchantCode;
    private PinTextWatcher pinTextWatcher;
    private RelativeLayout cashbackLayout;

    /*
     * Interface Declarations
     */
    public interface OTPRequestListener extends BaseFragmentListener {
        /**
         * Called with the OTP request outcome, the server message and the PIN the user entered.
         */
        void onOTPRequestCompletion(boolean status, String message, String pin);
    }

    /*
     * Android Life Cycle Methods
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        txtAmount = view.findViewById(R.id.fragmentConfirmation_txtAmount);
        txtMerchantName = view.findViewById(R.id.fragmentConfirmation_txtMerchantName);
        txtMobile = view.findViewById(R.id.fragmentConfirmation_txtMobile);
        edTxtWalletPin = view.findViewById(R.id.fragmentConfirmation_edTxtWalletPin);
        btnSubmit = view.findViewById(R.id.fragmentConfirmation_btnSubmit);
        btnCancel = view.findViewById(R.id.fragmentConfirmation_btnCancel);
        cashbackLayout = view.findViewById(R.id.rlCashbackLayout);
        cashbackValue = view.findViewById(R.id.tv_cashback);

        cashbackLayout.setVisibility(View.GONE);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // The presenter is given this fragment as its view; its replies come back through the
        // ConfirmationFragmentViewContract methods below.
        confirmationFragmentContract = new ConfirmationFragmentPresenterImpl(this);

        pinTextWatcher = new PinTextWatcher();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtAmount.setText("Rs. " + params.getAmount());
        txtMerchantName.setText(params.getMerchantName());
        txtMobile.setText(params.getMsisdn());
        // Needs params, which attach has already filled; a non-numeric amount makes
        // Double.parseDouble throw here.
        setCashBack();

        edTxtWalletPin.requestFocus();
    }

    @Override
    public void onAttach(Context _context) {
        // Both attach overloads route to getDataFromActivity, so the host's arguments are read
        // whichever one the framework calls.
        super.onAttach(_context);
        this.context = _context;
        getDataFromActivity(_context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        getDataFromActivity(activity);
    }

    private void getDataFromActivity(Context context) {
        try {
            // The cast throws ClassCastException when the host does not implement
            // PaymentTransactionListener; that case is only logged.
            caller = (OtpValidationFragment.PaymentTransactionListener) context;
            params = caller.getArguments();
        } catch (ClassCastException e) {
            Log.d(""
                    , context.getClass().getSimpleName() + "didn't implement PaymentTransactionListener listener"
            );
        }
        params = caller.getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The watcher is attached only while the fragment is started and removed again in onStop.
        edTxtWalletPin.addTextChangedListener(pinTextWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        edTxtWalletPin.removeTextChangedListener(pinTextWatcher);
    }

    /*
     * User Defined Method
     */

    @Override
    public void showMessage(String message) {
        ((IMEPayActivityContract) getActivity()).showToast(message);
    }

    @Override
    public void showLoadingDialog(boolean action, String message) {
        ((IMEPayActivityContract) getActivity()).showProgressBar(action, message);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fragmentConfirmation_btnSubmit) {
            // Reset on each submit so values from an earlier attempt do not carry over; if params
            // is null the credentials are sent as empty strings.
            uname = "";
            password = "";
            msisdn = "";
            pin = "";
            module = "";
            merchantCode = "";
            if (params != null) {
                uname = params.getUser();
                password = params.getPassword();
                msisdn = params.getMsisdn();
                module = params.getModule();
                merchantCode = params.getMerchantCode();
            }
            pin = edTxtWalletPin.getText().toString();
            // Only the length is checked: exactly four characters, so "12" or "12345" shows the
            // toast and no request is made.
            if (pin.length() != 4) {
                showMessage("Pin must be of four digit length.");
            } else {
                hideKeyboard();
                confirmationFragmentContract.proceedToRequestOTP(msisdn, pin, merchantCode, module, uname, password); //start OTP Process
            }

        } else if (view.getId() == R.id.fragmentConfirmation_btnCancel) {
            caller.showExitDialog();
        }
    }

    @Override
    public void showPaymentLoadingDialog(boolean action, String message) {
        ((IMEPayActivityContract) getActivity()).showProgressBar(action, message);
    }

    @Override
    public void onOTPRecieved(String transactionId, String responseMessage, int STATUS) {
        // Only STATUS 1 counts as success; any other value is reported as failure with the same
        // message and PIN.
        if (STATUS == 1) {
            ((OTPRequestListener) getActivity()).onOTPRequestCompletion(true, responseMessage, pin);

        } else {
            ((OTPRequestListener) getActivity()).onOTPRequestCompletion(false, responseMessage, pin);
        }
    }

    /*
     * Nested Class Declarations
     */

    private class PinTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Hides the keyboard as soon as the fourth character is typed, e.g. after "1234".
            if (s.toString().length() == 4) {
                hideKeyboard();
            }
        }
    }

    /**
     * Maps the amount to a fixed cashback and shows the row only when it is above zero. Examples:
     * "100" gives 10, "200" gives 40, "250" and "249.5" give 100, while "49" or "300" give 0 and
     * the row stays hidden, as set GONE in onCreateView.
     */
    private void setCashBack() {
        int cashback = 0;
        double amount = Double.parseDouble(params.getAmount());

        if (amount > 49.0 && amount <= 124) {
            cashback = 10;
        } else if (amount > 124.0 && amount <= 249) {
            cashback = 40;
        } else if (amount > 249 && amount <= 250) {
            cashback = 100;
        }
        if(cashback>0){
            cashbackLayout.setVisibility(View.VISIBLE);
            cashbackValue.setText("Rs. "+ cashback );
        }

    }
}
