/*
 * Sends the wallet user's number, PIN and merchant code as a JSON POST to the Web/V2/ValidateUser
 * path under the base URL that UrlConfig picks, which is live or staging as set when IMEPayment
 * was constructed. HTTPClient.request wraps the request in a Runnable, and requestForOTP only
 * queues it. So the method returns before any reply, and the outcome is left to the
 * OTPRequestCallback handed in.
 */
package com.android.imepaysdk.network;

import android.util.Log;

import com.android.imepaysdk.UrlConfig;
import com.android.imepaysdk.httpclient.HTTPClient;
import com.android.imepaysdk.presentation.interactor.ConfirmationFragmentInteractor;
import com.android.imepaysdk.presentation.presenter.ConfirmationFragmentPresenterImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network layer for the Confirmation layer.
 * Makes the simple Network requests.
 * This layer needs callback from the Presenters.
 *
 */
public class ConfirmationFragmentHTTPClient implements ConfirmationFragmentInteractor.ConfirmationNetworKInteractor {
    private String TAG = "PAYMENTHTTP";
    private ConfirmationFragmentInteractor sajiloPayInteractor;

    public ConfirmationFragmentHTTPClient(ConfirmationFragmentInteractor caller) {
        sajiloPayInteractor = caller;
    }

    @Override
    public void requestForOTP(String msisdn,
                              String walletPin,
                              String merchantCode,
                              String auth, String module,
                              ConfirmationFragmentPresenterImpl.OTPRequestCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // The keys are fixed literals. Under org.json a null value leaves its key out, so a null
        // PIN produces a body without Pin rather than an error here.
        try {
            jsonObject.put("Msisdn", msisdn);
            jsonObject.put("Pin", walletPin);
            jsonObject.put("MerchantCode", merchantCode);
        }
        catch (JSONException ex) {
            Log.d("IMESDKTEST", ex.getMessage());
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", auth);
        header.put("module", module);
        header.put("Content-Type", "application/json;charset=UTF-8");

        Runnable paymentTask = HTTPClient.request(UrlConfig.getBaseURL() + "Web/V2/ValidateUser",
                header, "POST", jsonObject.toString(), callback);
        HTTPClient.enqueue(paymentTask);
    }
}
