/*
 * Presenter side of the OTP and payment step: validatePaymentParams starts a payment and
 * validateOTP checks a code, and results come back through onPaymentResultRecieved (transaction
 * id, message, code) or onOTPValidation (flag, error text).
 */
package com.android.imepaysdk.presentation.abs;

public interface OTPValidationFragmentContract {
    void validatePaymentParams(String uname, String password, String merchantCode, String module, String amount, String refId, String msisdn, String pin, String tokenId);

    void validateOTP(String otp, String msisdn, String module, String merchantCode, String uname, String password);

    interface OTPValidationFragmentViewContract extends BaseContract {
        void onPaymentResultRecieved(String transactionId, String confirmationMessage, int responseCode);

        void onOTPValidation(boolean validated, String errorMessage);
    }
}
