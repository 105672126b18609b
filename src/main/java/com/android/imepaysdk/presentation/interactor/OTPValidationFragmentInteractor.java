package com.android.imepaysdk.presentation.interactor;

import com.android.imepaysdk.presentation.presenter.OTPValidationFragmentPresenterImpl;

public interface OTPValidationFragmentInteractor {
    interface OTPValidationNetworkInteractor {
        /**
         * authToken carries the "Basic " credentials and appMode the Base64-encoded module, both
         * built by the presenter.
         */
        void performPayment(String authToken, String merchantCode, String appMode, String amount, String referenceId, String msisdn, String pin, String tokenId, OTPValidationFragmentPresenterImpl.PaymentCallback paymentCallback);
        /**
         * Called after performPayment returns code 0, with the TransactionId from that response.
         */
        void confirmPayment(String authToken, String merchantCode, String appMode, String transactionId, String referenceId, String msisdn, OTPValidationFragmentPresenterImpl.ConfirmCallback confirmCallback);
        void validateOTP(String otp, String mobileNumber, String authToken, String appMode, String merchantCode, OTPValidationFragmentPresenterImpl.OTPValidateCallback otpValidateCallback);
    }
}
