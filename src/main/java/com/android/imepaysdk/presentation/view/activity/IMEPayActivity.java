/*
 * Hosts a payment flow as a chain of fragments swapped into one container: a phone-number prompt,
 * then splash validation, then a confirmation that requests an OTP, then OTP validation, with a
 * retry screen after any failed step. Launch extras fill an ArgsModel that fragments read through
 * getArguments and that the listener methods update as each step reports back. The callback proxy
 * from the extras receives the outcome: onSuccess with the payment details before the activity
 * finishes, or onTransactionCancelled when the user confirms leaving. Fragments never go on the
 * back stack, so back always goes through the exit dialog.
 */
package com.android.imepaysdk.presentation.view.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.imepaysdk.IMEPaymentCallbackProxy;
import com.android.imepaysdk.R;
import com.android.imepaysdk.presentation.abs.IMEPayActivityContract;
import com.android.imepaysdk.presentation.view.component.IMEProgressDialog;
import com.android.imepaysdk.presentation.view.fragment.ConfirmationFragment;
import com.android.imepaysdk.presentation.view.fragment.MsisdnPromptFragment;
import com.android.imepaysdk.presentation.view.fragment.OtpValidationFragment;
import com.android.imepaysdk.presentation.view.fragment.SplashFragment;
import com.android.imepaysdk.presentation.view.fragment.TryAgainFragment;

/**
 * Each listener interface is the completion hook of one step, and each hook decides which fragment
 * comes next.
 */
public final class IMEPayActivity extends AppCompatActivity implements OtpValidationFragment.PaymentTransactionListener, SplashFragment.SplashFragmentListener, TryAgainFragment.TryAgainFragmentListener,
    MsisdnPromptFragment.MsisdnPromptListener, ConfirmationFragment.OTPRequestListener, IMEPayActivityContract {

    FragmentManager fragmentManager;
    ImageView imageView;
    /**
     * Shared state for the whole flow, created once in init and written only by this activity.
     */
    private ArgsModel params;
    /**
     * Read from the Listener extra; needed when the user cancels and when payment succeeds.
     */
    private IMEPaymentCallbackProxy sajiloPaymentCallback;
    /**
     * Current progress dialog, kept so a later show or hide can dismiss it.
     */
    private IMEProgressDialog dialog;
    private ActionBar actionBar;
    Bundle data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ime_pay);
        // Extras are null when the activity is started without any; init throws in that case.
        data = getIntent().getExtras();
        init();
    }

    private void init() {

        imageView = findViewById(R.id.imageView);
        // The image works as a back button and leads to the same exit confirmation.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMEPayActivity.this.onBackPressed();
            }
        });
        //initializing objects
        try {
            // Any exception in this block, such as hide on a null action bar, skips the remaining
            // steps, status-bar colour included, and startup continues.
            actionBar = getSupportActionBar();
            showToolbar(false);

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Context.getColor needs API 23; Lollipop and Lollipop MR1 use the Resources
                    // variant.
                    window.setStatusBarColor(getColor(R.color.ime_paycolorPrimaryDark));
                } else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    window.setStatusBarColor(getResources().getColor(R.color.ime_paycolorPrimaryDark));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        fragmentManager=getSupportFragmentManager();
        params=new ArgsModel();

        //check What data Bundle is Carrying
        if (data != null) {
            try {
                // Bundle.getString returns null for an absent key, so a missing extra replaces the
                // empty-string default with null instead of failing here.
                params.setAmount(data.getString("amount"));
                params.setMerchantCode(data.getString("merchantCode"));
                params.setMerchantName(data.getString("merchantName"));
                params.setMerchantUrl(data.getString("merchantUrl"));
                params.setModule(data.getString("module"));
                params.setPassword(data.getString("password"));
                params.setUser(data.getString("user"));
                params.setRefId(data.getString("refId"));
                params.setDeliveryUrl(data.getString("deliveryUrl"));
                // The proxy arrives as a Serializable extra under the key Listener.
                sajiloPaymentCallback = (IMEPaymentCallbackProxy) data.getSerializable("Listener");
            }catch (NullPointerException e){
                throw new IllegalArgumentException("Incomplete data is sent.");
            }

            final MsisdnPromptFragment msisdnPromptFragment=new MsisdnPromptFragment();
            // The first screen is the number prompt; setMsisdn moves on from it.
            addFragment(R.id.activity_sajilo_pay_viewcontainer,msisdnPromptFragment,false);
        } else {
            // Starting without extras crashes startup with this exception.
            throw new IllegalArgumentException("No data is sent.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void showProgressBar(boolean status, String message) {

        // A show request first dismisses any dialog still open, so two never stack.
        if (status) {
            if (dialog != null)
                dialog.dismiss();
            dialog = new IMEProgressDialog();
            dialog.setMessage(message);
            dialog.show(getFragmentManager(), "IMEProgressBar");
        } else {
            // Hiding leaves the field set; the next show dismisses it again before replacing it.
            if (dialog != null)
                dialog.dismiss();
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showExitDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setCancelable(true);
        mBuilder.setMessage("Do you really want to abort the payment?");
        mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no callback, confirming throws NullPointerException. Otherwise the proxy is
                // told the payment for this refId was cancelled, and the activity finishes.
                if (sajiloPaymentCallback == null) {
                    throw new NullPointerException("IMEPaymentCallback cannot be null");
                }
                sajiloPaymentCallback.onTransactionCancelled(params.getRefId());
                finish();
            }
        });

        mBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mBuilder.show();
    }

    @Override
    public ArgsModel getArguments() {
        return params;
    }

    @Override
    public void showToolbar(boolean action) throws Exception{

        if (action) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public void setMsisdn(String msisdn) {

        // Stores the number and moves on to the splash step; nothing happens if params has not
        // been built yet.
        if (params != null) {
            params.setMsisdn(msisdn);

            SplashFragment splashFragment = new SplashFragment();
            addFragment(R.id.activity_sajilo_pay_viewcontainer, splashFragment, true);
        }
    }


    @Override
    public void onSplashProcessCompletion(boolean status, String data) {

        // data is the token on success and the failure message otherwise; on failure any old token
        // is cleared and the retry screen gets id 700.
        if (status) {
            params.setToken(data);
            final ConfirmationFragment confirmationFragment = new ConfirmationFragment();
            replaceFragment(R.id.activity_sajilo_pay_viewcontainer, confirmationFragment, true);
        } else {
            params.setToken("");
            showTryAgainFragment(700, data);
        }
    }

    @Override
    public void onOTPRequestCompletion(boolean status, String responseMessage, String walletPin) {

        // The pin is kept for the OTP step, and getPin hands it out once. On failure the retry
        // screen gets id 701.
        if (status) {
            params.setPin(walletPin);
            final OtpValidationFragment otpValidationFragment = new OtpValidationFragment();
            replaceFragment(R.id.activity_sajilo_pay_viewcontainer, otpValidationFragment, true);
        } else {
            showTryAgainFragment(701, responseMessage);
        }
    }

    @Override
    public void onPaymentProcessCompletion(boolean status, int response, String responseMessage, String transactionId) {
        if (status) {

            // Reports the server code, message and transaction id together with the stored number,
            // amount and refId, then closes the activity.
            sajiloPaymentCallback.onSuccess(response,
                    responseMessage,
                    transactionId,
                    params.getMsisdn(),
                    params.getAmount(),
                    params.getRefId());
            finish();
        } else {
            // On failure the retry screen gets id 702, and the activity stays open.
            showTryAgainFragment(702, responseMessage);
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Builds the retry screen's arguments: the id of the step that failed (700 splash, 701 OTP
     * request, 702 payment) and the message to show.
     */
    private void showTryAgainFragment(final int fragmentId, String message) {
        final Bundle tryAgainData = new Bundle();
        tryAgainData.putInt("callerId", fragmentId);
        tryAgainData.putString("tryAgainMessage", message);
        final TryAgainFragment tryAgainFragment = new TryAgainFragment();
        tryAgainFragment.setArguments(tryAgainData);
        replaceFragment(R.id.activity_sajilo_pay_viewcontainer, tryAgainFragment, true);
    }

    @Override
    public void onTryAgain(int id) {

        // Ids 700 and 702 restart from splash after clearing token, pin and OTP code. Id 701 returns
        // to confirmation and keeps the token. Other ids do nothing here.
        switch (id) {
            case 700:
            case 702:
                if (params != null) {
                    // Merchant details, number, amount and refId survive, so the restart needs no
                    // new input.
                    params.resetTemporaryData();
                }
                final SplashFragment splashFragment = new SplashFragment();
                replaceFragment(R.id.activity_sajilo_pay_viewcontainer, splashFragment, true);
                break;
            case 701:
                final ConfirmationFragment confirmationFragment = new ConfirmationFragment();
                replaceFragment(R.id.activity_sajilo_pay_viewcontainer, confirmationFragment, true);
                break;
        }
    }


    @Override
    public void addFragment(int viewId, Fragment fragment,boolean popAnimation) {
        if(fragment!=null){
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            if (popAnimation){
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_right,R.anim.exit_to_left);}
            // replace with no back stack keeps exactly one fragment in the container.
            fragmentTransaction.replace(viewId,fragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            throw new NullPointerException("Fragment cannot be null.");
        }
    }
    @Override
    public void replaceFragment(int viewId, Fragment fragment, boolean popAnimation) {
        if(fragment!=null){
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            if (popAnimation){
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_right,R.anim.exit_to_left);}
            fragmentTransaction.replace(viewId,fragment);
            // A plain commit throws IllegalStateException if the activity state was already saved.
            fragmentTransaction.commit();
        } else {
            throw new NullPointerException("Fragment cannot be null.");
        }
    }

    /**
     * The setters are private, so only the enclosing activity can write fields; fragments get read
     * access through getArguments.
     */
    public final class  ArgsModel{

        private String merchantCode = "";
        private String merchantName = "";
        /**
         * merchantUrl, pin and otpCode start as null rather than empty strings.
         */
        private String merchantUrl;
        private String user = "";
        private String password = "";
        private String module = "";
        private String msisdn = "";
        private String refId = "";
        private String amount = "";
        /**
         * Emptied by getPin and by resetTemporaryData.
         */
        private String pin;
        private String otpCode;
        private String token = "";
        private String deliveryUrl = "";

        protected ArgsModel(){}

        public String getMerchantCode() {
            return merchantCode;
        }

        private void setMerchantCode(String merchantCode) {
            this.merchantCode = merchantCode;
        }

        public String getMerchantName() {
            return merchantName;
        }

        private void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public String getMerchantUrl() {
            return merchantUrl;
        }

        private void setMerchantUrl(String merchantUrl) {
            this.merchantUrl = merchantUrl;
        }

        public String getUser() {
            return user;
        }

        private void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        private void setPassword(String password) {
            this.password = password;
        }

        public String getModule() {
            return module;
        }

        private void setModule(String module) {
            this.module = module;
        }

        public String getMsisdn() {
            return msisdn;
        }

        private void setMsisdn(String msisdn) {
            this.msisdn = msisdn;
        }

        public String getRefId() {
            return refId;
        }

        private void setRefId(String refId) {
            this.refId = refId;
        }

        public String getAmount() {
            return amount;
        }

        private void setAmount(String amount) {
            this.amount = amount;
        }

        public String getToken() {
            return token;
        }

        private void setToken(String token) {
            this.token = token;
        }

        private void setPin(String pin) {
            this.pin = pin;
        }

        public String getOtpCode() {
            return otpCode;
        }

        private void setOtpCode(String otpCode) {
            this.otpCode = otpCode;
        }

        public String getDeliveryUrl() {
            return deliveryUrl;
        }

        private void setDeliveryUrl(String deliveryUrl) {
            this.deliveryUrl = deliveryUrl;
        }

        /**
         * Clears only the values tied to one attempt, so a retry from splash keeps the merchant
         * data, number, amount and refId.
         */
        private void resetTemporaryData() {
            this.otpCode = "";
            this.pin = "";
            this.token = "";
        }

        @Override
        public String toString() {
            // Includes every field except deliveryUrl.
            return "ArgsModel{" +
                    "merchantCode='" + merchantCode + '\'' +
                    ", merchantName='" + merchantName + '\'' +
                    ", merchantUrl='" + merchantUrl + '\'' +
                    ", user='" + user + '\'' +
                    ", password='" + password + '\'' +
                    ", module='" + module + '\'' +
                    ", msisdn='" + msisdn + '\'' +
                    ", refId='" + refId + '\'' +
                    ", amount='" + amount + '\'' +
                    ", pin='" + pin + '\'' +
                    ", otpCode='" + otpCode + '\'' +
                    ", token='" + token + '\'' +
                    '}';
        }

        // Returns the stored pin once and clears it.
        public String getPin() {
            // A second call returns an empty string until setPin runs again.
            String temp = pin;
            pin = "";
            return temp;
        }
    }
}
