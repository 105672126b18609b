/*
 * Network side of an OTP request: sends mobile number, wallet PIN, merchant code, auth string and
 * module, and answers through an OTPRequestCallback.
 */
package com.android.imepaysdk.presentation.interactor;

import com.android.imepaysdk.presentation.presenter.ConfirmationFragmentPresenterImpl;

public interface ConfirmationFragmentInteractor {
    interface ConfirmationNetworKInteractor {
        void requestForOTP(String mobileNumber, String walletPin, String merchantCode, String auth, String moduleValue, ConfirmationFragmentPresenterImpl.OTPRequestCallback otpRequestCallback);
    }
}
