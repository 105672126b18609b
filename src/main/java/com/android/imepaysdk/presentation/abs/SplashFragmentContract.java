/*
 * validateApplication takes credentials, merchant URL, amount, reference and delivery URL, and the
 * view hears back through onApplicationValidated with a message and code.
 */
package com.android.imepaysdk.presentation.abs;

public interface SplashFragmentContract {
    void validateApplication(String uname, String password, String merchantCode, String merchantUrl, String module, String amount, String refId, String deliveryUrl);
    void onFragmentDestroy();
    interface SplashFragmentViewContract extends BaseContract {
        void onApplicationValidated(String message, int responseCode);
    }
}
