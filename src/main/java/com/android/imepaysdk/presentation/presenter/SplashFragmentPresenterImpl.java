/*
 * Runs the two requests behind the splash screen. validateApplication stores the caller's
 * credentials and payment details in session fields and asks the network client for a token. The
 * token callback keeps the token and only then posts to the merchant with the same stored fields.
 * The merchant callback reports the final result to the view. A failure at either step hides the
 * loading dialog, hands the view a message with status -1, and ends the chain; onFragmentDestroy
 * clears the stored fields.
 */
package com.android.imepaysdk.presentation.presenter;

import android.util.Log;

import com.android.imepaysdk.httpclient.Callback;
import com.android.imepaysdk.httpclient.HTTPResponse;
import com.android.imepaysdk.network.SplashFragmentHTTPClient;
import com.android.imepaysdk.presentation.abs.SplashFragmentContract;
import com.android.imepaysdk.presentation.interactor.SplashFragmentInteractor;
import com.android.imepaysdk.utils.GeneralUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Implements both the contract the view calls and the interactor type that the constructor hands
 * to the HTTP client.
 */
public class SplashFragmentPresenterImpl implements SplashFragmentContract, SplashFragmentInteractor {

    /**
     * Receives dialog and result updates; set once in the constructor.
     */
    SplashFragmentViewContract splashFragmentViewContract;
    SplashNetworKInteractor splashNetworKInteractor;
    /**
     * Token from the first request, set only on success and later handed to the view as the
     * successful result.
     */
    private String sessionToken;
    private String sessionMerchantCode;
    private String sessionAmount;
    private String sessionRefId;
    /**
     * Authorization value built in validateApplication and sent unchanged with both requests.
     */
    private String sessionAuth;
    private String sessionModule;
    private String sessionMerchantUrl;

    public SplashFragmentPresenterImpl(SplashFragmentViewContract listener) {
        this.splashFragmentViewContract = listener;
        // Passing this gives the client a reference back to the presenter.
        splashNetworKInteractor = new SplashFragmentHTTPClient(this);
    }

    /**
     * Status 1 means a token arrived: it is kept and the merchant post starts at once, with the
     * loading dialog still showing. Any other status ends the flow, hides the dialog and passes
     * the message on with -1.
     */
    private void onTokenRecieved(String message, int Status) {
        if (Status == 1) {
            sessionToken = message;
            postToMerchant();
        } else {
            splashFragmentViewContract.showLoadingDialog(false, message);
            splashFragmentViewContract.onApplicationValidated(message, -1);
        }
    }

    /**
     * Final step, so the dialog is hidden in every case. On status 1 the view receives the stored
     * token, not the server description.
     */
    private void onPostedToMerchant(String message, int Status) {
        splashFragmentViewContract.showLoadingDialog(false, message);
        if (Status == 1) {
            splashFragmentViewContract.onApplicationValidated(sessionToken, Status);
        } else {
            splashFragmentViewContract.onApplicationValidated(message, Status);
        }
    }

    @Override
    public void validateApplication(String uname, String password, String merchantCode, String merchantUrl, String module, String amount, String refId, String deliveryUrl) {
        // The dialog opens first so it covers both requests; only onTokenRecieved's failure branch
        // or onPostedToMerchant closes it.
        splashFragmentViewContract.showLoadingDialog(true, "");
        // The Basic scheme prefix followed by the helper's encoding of the two credentials.
        sessionAuth = "Basic " + GeneralUtils.getConvertedStringBase64(uname, password);
        sessionModule = GeneralUtils.getConvertedStringBase64(module);
        // These are stored because postToMerchant needs them later; deliveryUrl is not stored,
        // since only the token request takes it.
        sessionMerchantCode = merchantCode;
        sessionMerchantUrl = merchantUrl;
        sessionAmount = amount;
        sessionRefId = refId;
        splashNetworKInteractor.getToken(sessionAuth, sessionModule, sessionMerchantCode, sessionAmount, sessionRefId, deliveryUrl, new ApplicationValidationCallback());
    }

    /**
     * Reads every session field, so it must follow validateApplication and a successful token; it
     * is reached only from onTokenRecieved.
     */
    private void postToMerchant() {
        splashNetworKInteractor.postToMerchant(sessionToken, sessionAuth, sessionModule, sessionMerchantCode, sessionMerchantUrl, sessionAmount, sessionRefId, new PostToMerchantCallback());
    }

    @Override
    public void onFragmentDestroy() {
        // Clears the stored credentials and token when the view goes away; the next
        // validateApplication fills them again.
        sessionToken = "";
        sessionAmount = "";
        sessionMerchantCode = "";
        sessionMerchantUrl = "";
        sessionAuth = "";
        sessionModule = "";
        sessionRefId = "";
    }

    /**
     * Maps the token response onto onTokenRecieved. ResponseCode 0 means success and TokenId is
     * the token. ResponseCode 1, like any other code, means no token was issued. Messages from this
     * step carry the x101 tag.
     */
    public class ApplicationValidationCallback implements Callback {

        @Override
        public void onSuccess(HTTPResponse httpResponse) {
            JSONObject jsonObject = null;
            int appResponseCode = -1;
            String token = "";
            try {
                jsonObject = new JSONObject(httpResponse.getResponseBody());
                appResponseCode = jsonObject.getInt("ResponseCode");
                // If ResponseCode parses but TokenId is missing, getString throws and the catch
                // resets the code to -1. For example, {"ResponseCode":0} produces the x101 parse
                // message instead of success.
                token = jsonObject.getString("TokenId");
            } catch (JSONException e) {
                e.printStackTrace();
                appResponseCode = -1;
            }
            // Case 1 falls into default, so code 5 also yields the "Token is not generated" text.
            // A server code of -1 lands in the parse-failure branch, just like a malformed body.
            switch (appResponseCode) {
                case 0:
                    onTokenRecieved(token, 1);
                    break;
                case 1:
                default:
                    onTokenRecieved("Token is not generated. (ErrorCode: x101).", -1);
                    break;
                case -1:
                    onTokenRecieved("Response could not be parsed. (ErrorCode: x101).", -1);
                    break;
            }
        }

        @Override
        public void onFailed(int errorCode) {
            // These are HTTP status codes from the client: 401, 403 and 500 get their own text,
            // and every other code gets the generic message.
            switch (errorCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    onTokenRecieved("Unauthorized. (ErrorCode: x101).", -1);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    onTokenRecieved("Connection Forbidden. (ErrorCode: x101).", -1);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    onTokenRecieved("Internal Server Error. (ErrorCode: x101).", -1);
                    break;
                default:
                    onTokenRecieved("Your request could not be processed. Please contact IME pay support if you are getting this message frequently. (ErrorCode: x101).", -1);
                    break;
            }
        }

        @Override
        public void onConnectionNotEstablished(String errorMessage) {
            // The client's errorMessage is not shown; fixed text replaces it.
            onTokenRecieved("Connection could not be established. (ErrorCode: x101).", -1);
        }
    }

    /**
     * Same mapping for the merchant post, tagged x102. On ResponseCode 1, or any other code, the
     * server's ResponseDescription is shown with the tag appended.
     */
    public class PostToMerchantCallback implements Callback {

        @Override
        public void onSuccess(HTTPResponse httpResponse) {

            JSONObject jsonObject = null;
            int appResponseCode = -1;
            String message = "";

            try {
                Log.d("Response Pay", "Response ==" + httpResponse.getResponseBody());
                jsonObject = new JSONObject(httpResponse.getResponseBody());
                appResponseCode = jsonObject.getInt("ResponseCode");
                // As in the token step, a missing ResponseDescription sends a code-0 reply down
                // the parse-failure path.
                message = jsonObject.getString("ResponseDescription");
            } catch (JSONException e) {
                e.printStackTrace();
                appResponseCode = -1;
            }
            // On success the description is passed with status 1, but onPostedToMerchant replaces
            // it with the token. For other codes the tag is appended, so "Invalid amount" becomes
            // "Invalid amount (ErrorCode: x102).".
            switch (appResponseCode) {
                case 0:
                    onPostedToMerchant(message, 1);
                    break;
                case 1:
                default:
                    onPostedToMerchant(message + " (ErrorCode: x102).", -1);
                    break;
                case -1:
                    onPostedToMerchant("Response could not be parsed. (ErrorCode: x102).", -1);
                    break;
            }
        }

        @Override
        public void onFailed(int errorCode) {

            // Same status mapping as the token step, tagged x102.
            switch (errorCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    onPostedToMerchant("Unauthorized. (ErrorCode: x102).", -1);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    onPostedToMerchant("Connection Forbidden. (ErrorCode: x102).", -1);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    onPostedToMerchant("Internal Server Error. (ErrorCode: x102).", -1);
                    break;
                default:
                    onPostedToMerchant("Your request could not be processed. Please contact IME pay support if you are getting this message frequently. (ErrorCode: x102).", -1);
                    break;
            }
        }

        @Override
        public void onConnectionNotEstablished(String errorMessage) {
            // errorMessage is ignored here as well.
            onPostedToMerchant("Connection could not be established. (ErrorCode: x102).", -1);
        }
    }
}
