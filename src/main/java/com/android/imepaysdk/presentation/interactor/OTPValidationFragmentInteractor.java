/*
 * Network calls behind the OTP and payment step: performPayment starts a payment with a token,
 * confirmPayment confirms it by transaction id, and validateOTP checks a code, each answering
 * through its own callback type from OTPValidationFragmentPresenterImpl.
 */
package com.android.imepaysdk.presentation.interactor;

import com.android.imepaysdk.presentation.presenter.OTPValidationFragmentPresenterImpl;

public interface OTPValidationFragmentInteractor {
    interface OTPValidationNetworkInteractor {
        /**
         * authToken carries the "Basic " credentials and module is Base64-encoded, both
         * built by the presenter.
         */
        void performPayment(String authToken, String merchantCode, String module, String amount, String referenceId, String msisdn, String pin, String tokenId, OTPValidationFragmentPresenterImpl.PaymentCallback paymentCallback);
        /**
         * In the presenter, reference and msisdn repeat those of the performPayment call, and
         * transactionId is the one that call returned.
         */
        void confirmPayment(String authToken, String merchantCode, String module, String transactionId, String referenceId, String msisdn, OTPValidationFragmentPresenterImpl.ConfirmCallback confirmCallback);
        void validateOTP(String otp, String mobileNumber, String authToken, String module, String merchantCode, OTPValidationFragmentPresenterImpl.OTPValidateCallback otpValidateCallback);
    }
}
