/*
 * Calls each presenter's HTTP callbacks directly on the test thread, without any network, and
 * records what they pass back to the view. The test itself is the view for all three presenters:
 * the result methods store the message in shown, and the dialog methods store the flag in loading.
 * Each of six callbacks gets the statuses 401, 403, 500 and 404, then a connection failure. The
 * test checks the text with the callback's error-code tag, and that loading ends false.
 */
package com.android.imepaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.imepaysdk.httpclient.Callback;
import com.android.imepaysdk.presentation.abs.ConfirmationFragmentContract;
import com.android.imepaysdk.presentation.abs.OTPValidationFragmentContract;
import com.android.imepaysdk.presentation.abs.SplashFragmentContract;
import com.android.imepaysdk.presentation.presenter.ConfirmationFragmentPresenterImpl;
import com.android.imepaysdk.presentation.presenter.OTPValidationFragmentPresenterImpl;
import com.android.imepaysdk.presentation.presenter.SplashFragmentPresenterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each presenter callback maps HTTP 401, 403, 500, any other status and no connection to its text,
 * and closes the progress it opened. The test plays the views.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterFailuresTest implements SplashFragmentContract.SplashFragmentViewContract,
        ConfirmationFragmentContract.ConfirmationFragmentViewContract,
        OTPValidationFragmentContract.OTPValidationFragmentViewContract {
    /**
     * The last message passed to any result method; each call overwrites it, so every assertion
     * reads the latest one.
     */
    private String shown;
    /**
     * Set true before each call, so the later assertFalse shows that the callback itself closed
     * the dialog.
     */
    private boolean loading;

    @Test
    public void httpFailuresMapToTheirTexts() {
        SplashFragmentPresenterImpl splash = new SplashFragmentPresenterImpl(this);
        ConfirmationFragmentPresenterImpl confirmation = new ConfirmationFragmentPresenterImpl(this);
        OTPValidationFragmentPresenterImpl otp = new OTPValidationFragmentPresenterImpl(this);
        // Inner-class callbacks need their presenter instance, hence the outer.new form; the order
        // matches the tags array.
        Callback[] callbacks = {splash.new ApplicationValidationCallback(), splash.new PostToMerchantCallback(),
                confirmation.new OTPRequestCallback(), otp.new PaymentCallback(), otp.new ConfirmCallback(),
                otp.new OTPValidateCallback()};
        // Only the two splash callbacks append an error code, x101 for application validation and
        // x102 for the post to the merchant; the others report the bare text.
        String[] tags = {" (ErrorCode: x101).", " (ErrorCode: x102).", "", "", "", ""};
        // 404 has no text of its own and must map to the generic message, the last entry of texts.
        int[] statuses = {401, 403, 500, 404};
        String[] texts = {"Unauthorized.", "Connection Forbidden.", "Internal Server Error.",
                "Your request could not be processed. Please contact IME pay support if you are getting this message frequently."};
        for (int c = 0; c < callbacks.length; c++) {
            for (int s = 0; s < statuses.length; s++) {
                loading = true;
                callbacks[c].onFailed(statuses[s]);
                assertEquals(texts[s] + tags[c], shown);
                assertFalse(loading);
            }
            loading = true;
            callbacks[c].onConnectionNotEstablished("refused");
            assertEquals("Connection could not be established." + tags[c], shown);
            assertFalse(loading);
        }
    }

    /**
     * Left empty because no assertion reads plain messages.
     */
    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showLoadingDialog(boolean show, String message) {
        loading = show;
    }

    /**
     * Both dialog methods write the same flag, so the check holds whichever one a presenter uses.
     */
    @Override
    public void showPaymentLoadingDialog(boolean show, String message) {
        loading = show;
    }

    @Override
    public void onApplicationValidated(String message, int status) {
        shown = message;
    }

    @Override
    public void onOTPRecieved(String transactionId, String message, int status) {
        shown = message;
    }

    @Override
    public void onPaymentResultRecieved(String transactionId, String message, int status) {
        shown = message;
    }

    @Override
    public void onOTPValidation(boolean validated, String message) {
        shown = message;
    }
}
