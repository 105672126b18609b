/*
 * Makes the two requests of the opening stage. getToken posts the merchant code, amount, reference
 * id and delivery URL to the Web/GetToken path under UrlConfig's base URL. postToMerchant posts a
 * caller-supplied token with the amount and reference to the merchant's own URL. Both build a JSON
 * body and headers, then queue the Runnable that HTTPClient.request returns, so they return before
 * any reply, and results are left to the presenter callback given.
 */
package com.android.imepaysdk.network;

import android.util.Log;

import com.android.imepaysdk.UrlConfig;
import com.android.imepaysdk.httpclient.HTTPClient;
import com.android.imepaysdk.presentation.interactor.SplashFragmentInteractor;
import com.android.imepaysdk.presentation.presenter.SplashFragmentPresenterImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network layer for the Splash layer: requests the payment token
 * and posts it to the merchant.
 *
 */
public class SplashFragmentHTTPClient implements SplashFragmentInteractor.SplashNetworKInteractor {

  private SplashFragmentInteractor splashFragmentInteractor;
  private String TAG = "SPLASHHTTP";

  public SplashFragmentHTTPClient(SplashFragmentInteractor caller) {
    splashFragmentInteractor = caller;
  }

  @Override
  public void getToken(String auth, String module, String merchantCode, String amount,
                       String refId, String deliveryUrl,
                       SplashFragmentPresenterImpl.ApplicationValidationCallback applicationValidationCallback){

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("MerchantCode", merchantCode);
      jsonObject.put("Amount", amount);
      jsonObject.put("RefId", refId);
      jsonObject.put("DeliveryUrl", deliveryUrl);
    }
    catch (JSONException ex){
      Log.d(TAG, ex.getMessage());
    }
    Map<String, String> header = new HashMap<>();
    header.put("Authorization", auth);
    header.put("Module", module);
    header.put("Content-Type", "application/json;charset=UTF-8");

    Runnable paymentTask = HTTPClient.request(UrlConfig.getBaseURL()+"Web/GetToken",
            header, "POST", jsonObject.toString(), applicationValidationCallback);
    HTTPClient.enqueue(paymentTask);
  }

  @Override
  public void postToMerchant(String token, String auth, String module, String merchantCode,
                             String merchantUrl,
                             String amount, String refId,
                             SplashFragmentPresenterImpl.PostToMerchantCallback postToMerchantCallback){
    // Here the reference is sent under the key ReferenceId, whereas getToken sends it as RefId.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("TokenId", token);
      jsonObject.put("Amount", amount);
      jsonObject.put("ReferenceId", refId);
      jsonObject.put("MerchantCode", merchantCode);
    }
    catch (JSONException ex){
      Log.d(TAG, ex.getMessage());
    }

    Map<String, String> header = new HashMap<>();
    header.put("Authorization", auth);
    header.put("Module", module);
    header.put("Content-Type", "application/json;charset=UTF-8");

    // The merchant URL is used exactly as given rather than joined to UrlConfig's base URL. The
    // LIVE or TEST setting therefore has no effect on where this request is sent.
    Runnable paymentTask = HTTPClient.request(merchantUrl, header, "POST",
            jsonObject.toString(), postToMerchantCallback);
    HTTPClient.enqueue(paymentTask);
  }
}
