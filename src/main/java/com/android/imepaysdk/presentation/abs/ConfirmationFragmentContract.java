/*
 * Pairs the presenter call that starts an OTP request with the view calls it answers through: a
 * payment loading dialog and onOTPRecieved with id, message and code.
 */
package com.android.imepaysdk.presentation.abs;

public interface ConfirmationFragmentContract {
    void proceedToRequestOTP(String mobileNumber, String walletPin, String merchantCode, String module, String uname, String password);

    interface ConfirmationFragmentViewContract extends BaseContract {
        void showPaymentLoadingDialog(boolean show, String message);
        void onOTPRecieved(String transactionID, String otpMessage, int responseCode);
    }
}
