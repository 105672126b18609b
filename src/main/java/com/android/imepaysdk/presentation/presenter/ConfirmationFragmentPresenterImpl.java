/*
 * Drives the OTP request step: proceedToRequestOTP shows a loading dialog, builds a "Basic " auth
 * string from user name and password plus a converted module value, and hands them to
 * ConfirmationFragmentHTTPClient with a fresh OTPRequestCallback. The callback hides the dialog
 * first on every path and reduces each outcome (a parsed answer, an HTTP error code, or no
 * connection) to one onOTPRecieved call whose code is 1 for success or -1 otherwise. The view
 * passed to the constructor is the only place results go.
 */
package com.android.imepaysdk.presentation.presenter;

import com.android.imepaysdk.httpclient.Callback;
import com.android.imepaysdk.httpclient.HTTPResponse;
import com.android.imepaysdk.network.ConfirmationFragmentHTTPClient;
import com.android.imepaysdk.presentation.abs.ConfirmationFragmentContract;
import com.android.imepaysdk.presentation.interactor.ConfirmationFragmentInteractor;
import com.android.imepaysdk.utils.GeneralUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ConfirmationFragmentPresenterImpl implements ConfirmationFragmentContract, ConfirmationFragmentInteractor {
    private ConfirmationFragmentViewContract confirmationFragmentViewContract;
    private ConfirmationNetworKInteractor confirmationNetworKInteractor;
    private String TAG = "PAYMENTHTTP";

    /**
     * Builds its own HTTP client, passing itself, and sends every result and dialog change to the
     * view given here.
     */
    public ConfirmationFragmentPresenterImpl(ConfirmationFragmentViewContract listener) {
        this.confirmationFragmentViewContract = listener;
        this.confirmationNetworKInteractor = new ConfirmationFragmentHTTPClient(this);
    }

    @Override
    public void proceedToRequestOTP(String mobileNumber, String walletPin, String merchantCode, String module, String uname, String password) {
        confirmationFragmentViewContract.showPaymentLoadingDialog(true, "Requesting for OTP Code...");
        // Credentials and module are converted by separate calls; the auth value is "Basic "
        // followed by the conversion of user name and password together.
        String auth = "Basic " + GeneralUtils.getConvertedStringBase64(uname, password);
        String module_val = GeneralUtils.getConvertedStringBase64(module);
        confirmationNetworKInteractor.requestForOTP(mobileNumber, walletPin, merchantCode, auth, module_val, new OTPRequestCallback());
    }

    /**
     * Inner, non-static class so each callback reaches the presenter's view; one new instance is
     * made per request, and every outcome passes an empty transaction id.
     */
    public class OTPRequestCallback implements Callback {

        @Override
        public void onSuccess(HTTPResponse response) {
            confirmationFragmentViewContract.showPaymentLoadingDialog(false, "");
            JSONObject jsonObject;
            int appResponseCode = -1;
            String appResponseString = "";
            try {
                // A missing ResponseCode or ResponseDescription throws, so the code is reset to -1
                // even if it was read; e.g. {"ResponseCode":100} alone ends as "Response could not
                // be parsed."
                jsonObject = new JSONObject(response.getResponseBody());
                appResponseCode = jsonObject.getInt("ResponseCode");
                appResponseString = jsonObject.getString("ResponseDescription");
            } catch (JSONException e) {
                e.printStackTrace();
                appResponseCode = -1;
            }

            // Only 100 maps to success (1). 101, 102, 115 and any other code pass on the server
            // text with -1.
            switch (appResponseCode) {
                case -1:
                    confirmationFragmentViewContract.onOTPRecieved("", "Response could not be parsed.", -1);
                    break;
                case 100:
                    confirmationFragmentViewContract.onOTPRecieved("", appResponseString, 1);
                    break;
                case 101:
                    confirmationFragmentViewContract.onOTPRecieved("", appResponseString, -1);
                    break;
                case 102:
                    confirmationFragmentViewContract.onOTPRecieved("", appResponseString, -1);
                    break;
                case 115:
                default:
                    confirmationFragmentViewContract.onOTPRecieved("", appResponseString, -1);
                    break;
            }
        }

        @Override
        public void onFailed(int responseCode) {
            confirmationFragmentViewContract.showPaymentLoadingDialog(false, "");
            // Maps 401, 403 and 500 to short texts; any other status, such as 404, gets the
            // generic support message.
            switch (responseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    confirmationFragmentViewContract.onOTPRecieved("", "Unauthorized.", -1);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    confirmationFragmentViewContract.onOTPRecieved("", "Connection Forbidden.", -1);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    confirmationFragmentViewContract.onOTPRecieved("", "Internal Server Error.", -1);
                    break;
                default:
                    confirmationFragmentViewContract.onOTPRecieved("", "Your request could not be processed. Please contact IME pay support if you are getting this message frequently.", -1);
                    break;
            }
        }

        /**
         * The passed message is ignored; the view gets a fixed text and -1.
         */
        @Override
        public void onConnectionNotEstablished(String message) {
            confirmationFragmentViewContract.showPaymentLoadingDialog(false, "");
            confirmationFragmentViewContract.onOTPRecieved("", "Connection could not be established.", -1);
        }
    }
}
