/*
 * Sends payment, confirmation and OTP-check requests and turns their answers into view calls.
 * validatePaymentParams stores the credentials, reference, msisdn and module in fields, then asks
 * the HTTP client to perform the payment. On response code 0, PaymentCallback saves the
 * transaction id and, 5 seconds later on the main looper, confirmPayment rebuilds auth from the
 * stored fields and asks for confirmation. ConfirmCallback reports 100 on confirmation, retries
 * once after another 5 seconds on code 1, then reports 101. validateOTP runs apart from this chain
 * and answers through onOTPValidation.
 */
package com.android.imepaysdk.presentation.presenter;

import android.os.Handler;
import android.os.Looper;

import com.android.imepaysdk.httpclient.Callback;
import com.android.imepaysdk.httpclient.HTTPResponse;
import com.android.imepaysdk.network.OTPValidationFragmentHTTPClient;
import com.android.imepaysdk.presentation.abs.OTPValidationFragmentContract;
import com.android.imepaysdk.presentation.interactor.OTPValidationFragmentInteractor;
import com.android.imepaysdk.utils.GeneralUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class OTPValidationFragmentPresenterImpl implements OTPValidationFragmentContract, OTPValidationFragmentInteractor {

    private OTPValidationFragmentViewContract otpValidationFragmentViewContract;
    private OTPValidationNetworkInteractor otpValidationNetworkInteractor;
    /**
     * Request details kept between calls so confirmPayment can repeat them; they stay empty until
     * a validate call sets them.
     */
    private String _uname = "";
    private String _password = "";
    private String _merchantCode = "";
    private String _refId = "";
    private String _msisdn = "";
    private String _module = "";

    /**
     * Set by PaymentCallback on code 0 and read by every confirmation attempt and by the success
     * and retry-exhausted results.
     */
    private String _transactionId = "";
    /**
     * Starts true and is only ever cleared, so over a presenter's life a confirmation is retried
     * at most once on code 1.
     */
    private boolean firstTimeConfirm = true;

    private String TAG = "PAYMENTHTTP";


    /**
     * Each presenter builds its own HTTP client, passing itself, and sends every result to the
     * given view.
     */
    public OTPValidationFragmentPresenterImpl(OTPValidationFragmentViewContract listener) {
        this.otpValidationFragmentViewContract = listener;
        this.otpValidationNetworkInteractor = new OTPValidationFragmentHTTPClient(this);
    }


    /**
     * Overwrites user name, password and merchant code (but not msisdn or module), so a
     * confirmation that runs after this call uses these credentials. It shows no loading dialog
     * itself, though each callback path hides one.
     */
    @Override
    public void validateOTP(String otp, String msisdn, String module, String merchantCode, String uname, String password) {
        _uname = uname;
        _password = password;
        _merchantCode = merchantCode;
        String auth = "Basic " + GeneralUtils.getConvertedStringBase64(uname, password);
        String module_val = GeneralUtils.getConvertedStringBase64(module);
        otpValidationNetworkInteractor.validateOTP(otp, msisdn, auth, module_val, _merchantCode, new OTPValidateCallback());
    }

    /**
     * Fields are stored before the token check, so even a call rejected for an empty token
     * replaces the details a pending delayed confirmation would read.
     */
    @Override
    public void validatePaymentParams(String uname, String password, String merchantCode, String module, String amount, String refId, String msisdn, String pin, String tokenId) {
        _uname = uname;
        _password = password;
        _merchantCode = merchantCode;
        _refId = refId;
        _msisdn = msisdn;
        _module = module;
        otpValidationFragmentViewContract.showLoadingDialog(true, "Processing Payment Request...");
        // An empty token shows and then hides the dialog and reports -1 with no network call.
        if (tokenId.length() == 0) {
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            otpValidationFragmentViewContract.onPaymentResultRecieved("", "Token is not generated.", -1);
            return;
        }
        /*Perform Payment Task*/

        String auth = "Basic " + GeneralUtils.getConvertedStringBase64(uname, password);
        // Module comes from the field just set, so it equals the argument; auth is built from the
        // arguments.
        String module_val = GeneralUtils.getConvertedStringBase64(_module);
        otpValidationNetworkInteractor.performPayment(auth, merchantCode, module_val, amount, refId, msisdn, pin, tokenId, new PaymentCallback());

    }

    /**
     * Takes only the transaction id; auth, module, merchant, reference and msisdn come from
     * fields, which lets the delayed runnables call it with nothing else in hand.
     */
    private void confirmPayment(String transactionId) {
        String auth = "Basic " + GeneralUtils.getConvertedStringBase64(_uname, _password);
        String module_val = GeneralUtils.getConvertedStringBase64(_module);
        otpValidationNetworkInteractor.confirmPayment(auth, _merchantCode, module_val, transactionId, _refId, _msisdn, new ConfirmCallback());

    }

    /**
     * One instance per performPayment call; its outcome either starts the confirmation chain or
     * ends the flow with -1 and an empty transaction id.
     */
    public class PaymentCallback implements Callback {
        @Override
        public void onSuccess(HTTPResponse response) {
            JSONObject jsonObject;

            int appResponseCode = -1;
            String appResponseString = "";
            String transactionId = "";

            try {
                // TransactionId is read last, so an answer with code 0 but no TransactionId throws
                // and is treated as -1, "Response could not be parsed."
                jsonObject = new JSONObject(response.getResponseBody());
                appResponseCode = jsonObject.getInt("ResponseCode");
                appResponseString = jsonObject.getString("ResponseDescription");
                transactionId = jsonObject.getString("TransactionId");
            } catch (JSONException e) {
                e.printStackTrace();
                appResponseCode = -1;
            }

            // 0 starts the confirmation; 1, like any other code, reports a failure.
            switch (appResponseCode) {
                case -1:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Response could not be parsed.", -1);
                    break;
                case 0:
                    // Kept in the field so the delayed runnable and ConfirmCallback see it; the
                    // dialog is hidden and shown again only to change its text.
                    _transactionId = transactionId;
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.showLoadingDialog(true, "Confirming Payment Request...");
                    // Confirms 5000 ms later on the main looper, with "Confirming Payment
                    // Request..." still showing during the wait.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmPayment(_transactionId);
                        }
                    }, 5000);
                    break;
                case 1:
                default:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", appResponseString, -1);
                    break;
            }
        }

        @Override
        public void onFailed(int responseCode) {
            // Each HTTP error status ends the flow with -1; 401, 403 and 500 get their own text
            // and any other status gets the generic support message.
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            switch (responseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Unauthorized.", -1);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Connection Forbidden.", -1);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Internal Server Error.", -1);
                    break;
                default:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Your request could not be processed. Please contact IME pay support if you are getting this message frequently.", -1);
                    break;
            }
        }

        /**
         * The passed message is not shown; the view gets a fixed text.
         */
        @Override
        public void onConnectionNotEstablished(String message) {
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            otpValidationFragmentViewContract.onPaymentResultRecieved("", "Connection could not be established.", -1);
        }
    }

    /**
     * Handles each confirmation attempt, including the single retry; its results are the only ones
     * that carry the stored transaction id and the codes 100 or 101.
     */
    public class ConfirmCallback implements Callback {
        @Override
        public void onSuccess(HTTPResponse response) {
            JSONObject jsonObject = null;

            int appResponseCode = -1;
            String appResponseString = "";

            try {
                // Example: {"ResponseCode":0,"ResponseDescription":"ok"} reports 100 with the
                // stored id, while a parsed code of 2 falls to default and reads "Response could
                // not be parsed."
                jsonObject = new JSONObject(response.getResponseBody());
                appResponseCode = jsonObject.getInt("ResponseCode");
                appResponseString = jsonObject.getString("ResponseDescription");
            } catch (JSONException e) {
                e.printStackTrace();
                appResponseCode = -1;
            }

            // A code that is neither 0 nor 1 is reported like an answer that could not be parsed.
            switch (appResponseCode) {
                case -1:
                default:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Response could not be parsed.", -1);
                    break;
                case 0:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onPaymentResultRecieved(_transactionId, appResponseString, 100);
                    break;
                case 1:
                    // Retry the confirmation once before reporting the result
                    if (firstTimeConfirm) {
                        // Cleared before posting, so a second code 1 takes the else branch and
                        // reports 101; the loading dialog stays up through the wait.
                        firstTimeConfirm = false;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                confirmPayment(_transactionId);
                            }
                        }, 5000);
                    } else {
                        otpValidationFragmentViewContract.showLoadingDialog(false, "");
                        otpValidationFragmentViewContract.onPaymentResultRecieved(_transactionId, appResponseString, 101);
                    }
                    break;

            }
        }

        @Override
        public void onFailed(int responseCode) {
            // A failed HTTP status on either attempt ends the flow with -1 and an empty
            // transaction id, even though a payment was already started.
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            switch (responseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Unauthorized.", -1);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Connection Forbidden.", -1);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Internal Server Error.", -1);
                    break;
                default:
                    otpValidationFragmentViewContract.onPaymentResultRecieved("", "Your request could not be processed. Please contact IME pay support if you are getting this message frequently.", -1);
                    break;
            }
        }

        @Override
        public void onConnectionNotEstablished(String message) {
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            otpValidationFragmentViewContract.onPaymentResultRecieved("", "Connection could not be established.", -1);
        }
    }

    /**
     * Answers validateOTP: code 0 gives onOTPValidation(true, null), so the view must accept a
     * null message on success.
     */
    public class OTPValidateCallback implements Callback {

        @Override
        public void onSuccess(HTTPResponse response) {
            JSONObject jsonObject;
            int appResponseCode = -1;
            String appResponseString = "";
            try {
                // As in the other callbacks, a missing ResponseDescription makes even code 0 count
                // as unparsed, giving false.
                jsonObject = new JSONObject(response.getResponseBody());
                appResponseCode = jsonObject.getInt("ResponseCode");
                appResponseString = jsonObject.getString("ResponseDescription");
            } catch (JSONException e) {
                e.printStackTrace();
                appResponseCode = -1;
            }

            // A parse failure reports its own text; any code other than 0 is a failed validation.
            switch (appResponseCode) {
                case -1:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onOTPValidation(false, "Response could not be parsed.");
                    break;
                case 0:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onOTPValidation(true, null);
                    break;
                case 1:
                default:
                    otpValidationFragmentViewContract.showLoadingDialog(false, "");
                    otpValidationFragmentViewContract.onOTPValidation(false, appResponseString);
                    break;
            }
        }

        @Override
        public void onFailed(int responseCode) {
            // HTTP errors give false, with a short text for 401, 403 and 500 and the generic
            // support message for any other status.
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            switch (responseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    otpValidationFragmentViewContract.onOTPValidation(false, "Unauthorized.");
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    otpValidationFragmentViewContract.onOTPValidation(false, "Connection Forbidden.");
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    otpValidationFragmentViewContract.onOTPValidation(false, "Internal Server Error.");
                    break;
                default:
                    otpValidationFragmentViewContract.onOTPValidation(false, "Your request could not be processed. Please contact IME pay support if you are getting this message frequently.");
                    break;
            }
        }

        /**
         * Ignores the passed message and reports false with a fixed text.
         */
        @Override
        public void onConnectionNotEstablished(String message) {
            otpValidationFragmentViewContract.showLoadingDialog(false, "");
            otpValidationFragmentViewContract.onOTPValidation(false, "Connection could not be established.");
        }
    }
}
