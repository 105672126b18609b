/*
 * Network calls behind the first step: getToken sends auth, module and payment details with a
 * delivery URL, and postToMerchant sends a token with the merchant URL, each reporting through a
 * callback type from SplashFragmentPresenterImpl.
 */
package com.android.imepaysdk.presentation.interactor;

import com.android.imepaysdk.presentation.presenter.SplashFragmentPresenterImpl;

public interface SplashFragmentInteractor {
    interface SplashNetworKInteractor {
        void getToken(String auth, String module, String merchantCode, String amount, String refId, String deliveryUrl, SplashFragmentPresenterImpl.ApplicationValidationCallback applicationValidationCallback);

        void postToMerchant(String token, String auth, String module, String merchantCode, String merchantUrl, String amount, String refId, SplashFragmentPresenterImpl.PostToMerchantCallback postToMerchantCallback);
    }
}
