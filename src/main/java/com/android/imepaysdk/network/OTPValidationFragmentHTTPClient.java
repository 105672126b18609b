/*
 * Builds the three JSON POST requests of the OTP stage: validating an OTP, making the payment with
 * the wallet PIN and token, and confirming a transaction by its id. Each method fills a JSONObject
 * and sets Authorization, module and content-type headers. It then appends its own path to
 * UrlConfig's base URL and queues the Runnable that HTTPClient.request returns. Each call
 * therefore returns at once, and its result is left to the presenter callback passed in. This
 * class enforces no order between the calls.
 */
package com.android.imepaysdk.network;

import android.util.Log;

import com.android.imepaysdk.UrlConfig;
import com.android.imepaysdk.httpclient.HTTPClient;
import com.android.imepaysdk.presentation.interactor.OTPValidationFragmentInteractor;
import com.android.imepaysdk.presentation.presenter.OTPValidationFragmentPresenterImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network layer for the OTP validation layer.
 * Makes the simple Network requests.
 * This layer needs callback from the Presenters.
 *
 */
public class OTPValidationFragmentHTTPClient implements OTPValidationFragmentInteractor.OTPValidationNetworkInteractor {

    private OTPValidationFragmentInteractor sajiloPayInteractor;

    public OTPValidationFragmentHTTPClient(OTPValidationFragmentInteractor caller) {
        sajiloPayInteractor = caller;
    }

    private String TAG = "PAYMENTHTTP";
    @Override
    public void performPayment(String auth,
                               String merchantCode,
                               String module,
                               String amount,
                               String refId,
                               String msisdn,
                               String pin,
                               String tokenId,
                               OTPValidationFragmentPresenterImpl.PaymentCallback paymentCallback){
        JSONObject jsonObject = new JSONObject();
        // The keys are constant, so a JSONException is only logged under TAG. The request is still
        // sent with whatever fields were put before the failure.
        try {
            jsonObject.put("MerchantCode", merchantCode);
            jsonObject.put("Amount", amount);
            jsonObject.put("RefId", refId);
            jsonObject.put("Msisdn", msisdn);
            jsonObject.put("Pin", pin);
            jsonObject.put("TokenId", tokenId);
        }
        catch (JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        // A new header map is built on every call, so no header value carries from one request
        // into the next.
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", auth);
        header.put("module", module);
        header.put("Content-Type", "application/json;charset=UTF-8");

        // Goes to Web/Payment on the base URL current at call time. The method returns as soon as
        // the task is queued and reports nothing itself.
        Runnable paymentTask = HTTPClient.request(UrlConfig.getBaseURL()+"Web/Payment",
                header, "POST", jsonObject.toString(), paymentCallback);
        HTTPClient.enqueue(paymentTask);
    }

    @Override
    public void confirmPayment(String auth,
                               String merchantCode,
                               String module,
                               String transactionId,
                               String refId,
                               String msisdn,
                               OTPValidationFragmentPresenterImpl.ConfirmCallback confirmCallback){
        // Unlike performPayment, this body has no Amount, Pin or TokenId. The transaction is named
        // by TransactionId together with RefId and Msisdn.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MerchantCode", merchantCode);
            jsonObject.put("TransactionId", transactionId);
            jsonObject.put("RefId", refId);
            jsonObject.put("Msisdn", msisdn);
        }
        catch (JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", auth);
        header.put("Module", module);
        header.put("Content-Type", "application/json;charset=UTF-8");

        Runnable confirmTask = HTTPClient.request(UrlConfig.getBaseURL()+"Web/Confirm",
                header, "POST", jsonObject.toString(), confirmCallback);
        HTTPClient.enqueue(confirmTask);
    }

    @Override
    public void validateOTP(String otp,
                            String msisdn,
                            String auth,
                            String module,
                            String merchantCode,
                            OTPValidationFragmentPresenterImpl.OTPValidateCallback otpValidateCallback) {

        // Only the OTP, the number and the merchant code are sent here, with no token or PIN.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Otp", otp);
            jsonObject.put("Msisdn", msisdn);
            jsonObject.put("MerchantCode", merchantCode);
        }
        catch (JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", auth);
        header.put("Module", module);
        header.put("Content-Type", "application/json;charset=UTF-8");

        Runnable validateTask = HTTPClient.request(UrlConfig.getBaseURL()+"Web/V2/ValidateOTP",
                header, "POST", jsonObject.toString(), otpValidateCallback);
        HTTPClient.enqueue(validateTask);

    }
}
