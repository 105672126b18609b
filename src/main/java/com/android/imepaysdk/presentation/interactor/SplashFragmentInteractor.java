package com.android.imepaysdk.presentation.interactor;

import com.android.imepaysdk.presentation.presenter.SplashFragmentPresenterImpl;

public interface SplashFragmentInteractor {
    interface SplashNetworKInteractor {
        /**
         * The result arrives on ApplicationValidationCallback; postToMerchant reports on
         * PostToMerchantCallback. Both classes live in the presenter.
         */
        void getToken(String uname, String password, String merchantCode, String appMode, String gateway, String txnRef, SplashFragmentPresenterImpl.ApplicationValidationCallback applicationValidationCallback);

        void postToMerchant(String postUrl, String token, String txnId, String amount, String account, String fee, String discount, SplashFragmentPresenterImpl.PostToMerchantCallback postToMerchantCallback);
    }
}
