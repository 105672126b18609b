/*
 * Drives the payment flow end to end under Robolectric, as a merchant app would start it. pay()
 * calls performPaymentV1 on a plain Activity, and open() builds IMEPayActivity from the intent
 * that call started. From there the screens follow as fragments in one container: wallet number
 * prompt, splash, confirmation, OTP validation, then a merchant callback or the try-again screen.
 * The network calls run on HTTPClient's worker threads while the main looper's clock is moved by
 * hand, so waitUntil() polls between sleeps and clock steps. The base URL comes from the
 * imepay.test.url property: either the PaymentServer process from Servers or a scripted HttpServer
 * that a test switches to.
 */
package com.android.imepaysdk;

import static android.os.Looper.getMainLooper;
import static com.android.imepaysdk.Servers.MERCHANT;
import static com.android.imepaysdk.Servers.MODULE;
import static com.android.imepaysdk.Servers.PASSWORD;
import static com.android.imepaysdk.Servers.PIN;
import static com.android.imepaysdk.Servers.POOR_WALLET;
import static com.android.imepaysdk.Servers.USER;
import static com.android.imepaysdk.Servers.WALLET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.imepaysdk.presentation.view.activity.IMEPayActivity;
import com.android.imepaysdk.presentation.view.component.IMEProgressDialog;
import com.android.imepaysdk.presentation.view.fragment.ConfirmationFragment;
import com.android.imepaysdk.presentation.view.fragment.MsisdnPromptFragment;
import com.android.imepaysdk.presentation.view.fragment.OtpValidationFragment;
import com.android.imepaysdk.presentation.view.fragment.SplashFragment;
import com.android.imepaysdk.presentation.view.fragment.TryAgainFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The payment flow as a merchant app starts it, against the stand-in (or a scripted server)
 * that the TEST setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    private static final String GENERIC = "Your request could not be processed. Please contact IME pay support if you are getting this message frequently.";
    /**
     * Filled by merchantCallback; null means the merchant has not been told anything yet, which
     * several tests assert before or instead of a result.
     */
    private String result;
    /**
     * Plays the merchant's listener; onSuccess joins code, description, transaction id, wallet,
     * amount and reference with '|' (for example 100|Payment of Rs. 500
     * confirmed.|<id>|9800000001|500|REF…), so one string comparison checks them all.
     */
    private final IMEPaymentCallback merchantCallback = new IMEPaymentCallback() {
        @Override
        public void onSuccess(int code, String description, String transactionId, String msisdn, String amount, String refId) {
            result = code + "|" + description + "|" + transactionId + "|" + msisdn + "|" + amount + "|" + refId;
        }

        @Override
        public void onTransactionCancelled(String refId) {
            result = "cancelled|" + refId;
        }
    };
    /**
     * A plain Activity acting as the merchant app; its shadow records the intent that
     * performPaymentV1 starts.
     */
    private Activity shop;
    private ActivityController<IMEPayActivity> controller;
    private IMEPayActivity activity;
    /**
     * Set by pay() from System.nanoTime(), so each payment carries a distinct reference that the
     * callbacks must echo back.
     */
    private String refId;

    @Before
    public void pointAtTheStandIn() throws Exception {
        // Set before every test so that ENVIRONMENT.TEST resolves its base URL from this property;
        // standIn() launches the server process only on its first call and returns the cached URL
        // after that.
        System.setProperty("imepay.test.url", Servers.standIn());
        // The splash logo's animation never ends: frames come only as the looper's clock moves.
        ShadowChoreographer.setPaused(true);
        shop = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clearTheSetting() {
        // Cleared so that a test which switched to a scripted server does not pass its URL on to
        // the next test.
        System.clearProperty("imepay.test.url");
    }

    private void pay(String merchantCode, String password, String amount) {
        refId = "REF" + System.nanoTime();
        String merchantUrl = UrlConfig.getBaseURL().replace("/api/", "/merchant");
        new IMEPayment(shop, ENVIRONMENT.TEST).performPaymentV1(merchantCode, "Test Shop", merchantUrl,
                "http://localhost/delivered", amount, refId, MODULE, USER, password, merchantCallback);
    }

    private void open(String merchantCode, String password, String amount) {
        pay(merchantCode, password, amount);
        // The SDK only starts an intent from the merchant activity, so the test builds
        // IMEPayActivity from that intent itself; setup() takes it through create, start and
        // resume.
        controller = Robolectric.buildActivity(IMEPayActivity.class, shadowOf(shop).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private Fragment screen() {
        // Every screen is a fragment in the same container, so the current screen is whatever
        // occupies it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_sajilo_pay_viewcontainer);
    }

    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private void click(int id) {
        view(id).performClick();
        // idle() after each click lets the fragment transaction and the paused layout frames run,
        // so screen() sees the next fragment when no network call lies in between.
        idle();
    }

    /** Moves the looper's clock by 100 ms, so that paused frames (and the layout they hold back) run. */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times: each try moves the looper clock 100 ms so posted HTTP callbacks
        // run, then sleeps 10 ms of wall time so the worker threads can answer, about 10 s in all
        // before failing.
        for (int tries = 0; tries < 1000; tries++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out");
    }

    private void await(Class<? extends Fragment> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(screen()));
    }

    private String tryAgainMessage() throws InterruptedException {
        await(TryAgainFragment.class);
        return text(R.id.fragmentTryAgain_txtMessage);
    }

    private void enterWallet(String wallet) {
        type(R.id.fragmentMsisdnPrompt_edTxtMsisdn, wallet);
        click(R.id.fragmentMsisdnPrompt_btnSubmit);
    }

    /**
     * Opens the payment with valid merchant credentials, submits the wallet, then waits through
     * the splash's network calls until the confirmation screen appears.
     */
    private void toConfirmation(String amount, String wallet) throws InterruptedException {
        open(MERCHANT, PASSWORD, amount);
        enterWallet(wallet);
        await(ConfirmationFragment.class);
    }

    private void submitPin(String pin) {
        type(R.id.fragmentConfirmation_edTxtWalletPin, pin);
        click(R.id.fragmentConfirmation_btnSubmit);
    }

    /**
     * Builds on toConfirmation by submitting the valid PIN and waiting for the OTP screen, which
     * needs the OTP request to succeed.
     */
    private void toOtp(String amount, String wallet) throws InterruptedException {
        toConfirmation(amount, wallet);
        submitPin(PIN);
        await(OtpValidationFragment.class);
    }

    private void submitOtp(String otp) {
        type(R.id.fragmentOTP_edTxtOtp, otp);
        click(R.id.fragmentOTP_submitBtn);
    }

    /** The message of the progress dialog on screen, or null when none is. */
    private String progressMessage() {
        // The dialog is looked up through the framework FragmentManager under the tag
        // IMEProgressBar, not through the support one; a fragment whose dialog exists but is not
        // showing also counts as none.
        IMEProgressDialog dialog = (IMEProgressDialog) activity.getFragmentManager().findFragmentByTag("IMEProgressBar");
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            return null;
        }
        return ((TextView) dialog.getDialog().findViewById(R.id.imeProgressDialogTextView)).getText().toString();
    }

    /** Checks that the exit question is on screen and answers it with the given button. */
    private static void answerExitQuestion(int button) {
        // Takes the most recent dialog shown anywhere, so it has to be called right after the
        // action that raises the question.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to abort the payment?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Checks the launch intent: the reference id and a serializable proxy for the callback travel
     * as extras, and the first screen is the wallet number prompt.
     */
    @Test
    public void merchantCallOpensTheWalletNumberPrompt() {
        pay(MERCHANT, PASSWORD, "100");
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(IMEPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(refId, intent.getStringExtra("refId"));
        assertTrue(intent.getSerializableExtra("Listener") instanceof IMEPaymentCallbackProxy);

        activity = Robolectric.buildActivity(IMEPayActivity.class, intent).setup().get();
        assertTrue(screen() instanceof MsisdnPromptFragment);
    }

    @Test
    public void badInputIsRejected() {
        IMEPayment payment = new IMEPayment(shop, ENVIRONMENT.TEST);
        // Each row breaks one argument, with columns url, merchant code, name, amount, module and
        // user: a malformed URL, the code MERCHANT10, an empty name, the amounts 1. and 1,000, an
        // empty module and an empty user.
        String[][] cases = {
                {"not a url", MERCHANT, "Test Shop", "100", MODULE, USER},
                {"http://localhost/m", "MERCHANT10", "Test Shop", "100", MODULE, USER},
                {"http://localhost/m", MERCHANT, "", "100", MODULE, USER},
                {"http://localhost/m", MERCHANT, "Test Shop", "1.", MODULE, USER},
                {"http://localhost/m", MERCHANT, "Test Shop", "1,000", MODULE, USER},
                {"http://localhost/m", MERCHANT, "Test Shop", "100", "", USER},
                {"http://localhost/m", MERCHANT, "Test Shop", "100", MODULE, ""},
        };
        for (String[] c : cases) {
            try {
                // The row is reordered into performPaymentV1's parameter order; each case must
                // throw IllegalArgumentException before any activity is started.
                payment.performPaymentV1(c[1], c[2], c[0], "", c[3], "REF", c[4], c[5], PASSWORD, merchantCallback);
                fail("Accepted " + String.join(", ", c));
            } catch (IllegalArgumentException expected) {
                assertNull(shadowOf(shop).getNextStartedActivity());
            }
        }
        // The test expects .5, with no digit before the point, to be accepted, while 1. was
        // rejected above.
        payment.performPaymentV1(MERCHANT, "Test Shop", "http://localhost/m", "", ".5", "REF", MODULE, USER, PASSWORD, merchantCallback);
        assertTrue(shadowOf(shop).getNextStartedActivity() != null);
    }

    @Test
    public void environmentChoosesTheAddresses() {
        // Constructing IMEPayment is enough to switch UrlConfig's addresses; LIVE is expected to
        // use the same address for both the API and the web base.
        new IMEPayment(shop, ENVIRONMENT.LIVE);
        assertEquals("https://payment.imepay.com.np:7979/api/", UrlConfig.getBaseURL());
        assertEquals("https://payment.imepay.com.np:7979/api/", UrlConfig.getWebBaseURL());
        new IMEPayment(shop, ENVIRONMENT.TEST);
        assertEquals(System.getProperty("imepay.test.url"), UrlConfig.getBaseURL());
        // With the property cleared, getWebBaseURL is still expected to return its fixed staging
        // address, since only getBaseURL reads the property.
        System.clearProperty("imepay.test.url");
        assertEquals("https://stg.imepay.com.np:7979/api/", UrlConfig.getWebBaseURL());
    }

    @Test
    public void walletNumberMustBeTenDigits() throws Exception {
        open(MERCHANT, PASSWORD, "100");
        // Nine digits keep the prompt on screen; WALLET has ten and moves on.
        enterWallet("980000000");
        assertTrue(screen() instanceof MsisdnPromptFragment);

        enterWallet(WALLET);
        assertFalse(screen() instanceof MsisdnPromptFragment);
        assertEquals(WALLET, activity.getArguments().getMsisdn());

        // The logo is taken while the splash is showing, before awaiting confirmation replaces it,
        // so it can be watched after the activity is destroyed.
        View logo = view(R.id.fragmentSplash_imgViewLogo);
        await(ConfirmationFragment.class);
        // After destroy, 500 ms more looper time must leave the logo's alpha unchanged, which
        // shows the splash's fade stopped with the activity.
        controller.pause().stop().destroy();
        float alpha = logo.getAlpha();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("The destroyed splash still fades its logo", alpha, logo.getAlpha(), 0f);
    }

    @Test
    public void paymentCompletesThroughTheStandIn() throws Exception {
        toConfirmation("500", WALLET);
        // The splash must have stored a token from the server before the confirmation screen
        // shows.
        assertFalse(activity.getArguments().getToken().isEmpty());
        assertEquals("Rs. 500", text(R.id.fragmentConfirmation_txtAmount));
        assertEquals("Test Shop", text(R.id.fragmentConfirmation_txtMerchantName));
        assertEquals(WALLET, text(R.id.fragmentConfirmation_txtMobile));
        // The cashback row is expected hidden for 500 here, while the next test expects Rs. 10
        // cashback for 100.
        assertEquals(View.GONE, view(R.id.rlCashbackLayout).getVisibility());

        type(R.id.fragmentConfirmation_edTxtWalletPin, PIN);
        // Clicks without idle() so the progress dialog can be read before the OTP request's answer
        // is delivered; executePendingTransactions makes the dialog fragment findable.
        view(R.id.fragmentConfirmation_btnSubmit).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertEquals("Requesting for OTP Code...", progressMessage());
        await(OtpValidationFragment.class);
        assertNull(progressMessage());

        // The OTP is taken from the server process's output, as the SMS would bring it.
        submitOtp(Servers.otpFor(WALLET));
        waitUntil(() -> "Confirming Payment Request...".equals(progressMessage()));
        // While the confirming dialog shows, the merchant must not have been told yet; the result
        // arrives only after the last request completes.
        assertNull(result);
        waitUntil(() -> result != null);
        // Code 100 and the description come from the server, and \d+ accepts any numeric
        // transaction id.
        assertTrue(result, result.matches("100\\|Payment of Rs. 500 confirmed.\\|\\d+\\|" + WALLET + "\\|500\\|" + refId));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmationChecksThePinAndReportsWalletFailures() throws Exception {
        toConfirmation("100", WALLET);
        assertEquals(View.VISIBLE, view(R.id.rlCashbackLayout).getVisibility());
        assertEquals("Rs. 10", text(R.id.tv_cashback));

        // Cancel raises the exit question; the negative answer keeps the payment on the same
        // screen, so the PIN can still be entered.
        click(R.id.fragmentConfirmation_btnCancel);
        answerExitQuestion(DialogInterface.BUTTON_NEGATIVE);
        // A two-digit PIN is stopped locally with a toast, and no progress dialog opens because no
        // request is sent.
        submitPin("12");
        assertEquals("Pin must be of four digit length.", ShadowToast.getTextOfLatestToast());
        assertNull(progressMessage());

        submitPin("0000");
        assertEquals("Invalid wallet PIN.", tryAgainMessage());
        // Cancelling from the try-again screen finishes the activity without any merchant
        // callback.
        click(R.id.resultFragmentCancelTxtView);
        assertTrue(activity.isFinishing());
        assertNull(result);

        // A second payment in the same test: the unregistered wallet fails only at PIN submission,
        // and try again returns to confirmation with the same token.
        toConfirmation("100", "9811111111");
        String token = activity.getArguments().getToken();
        submitPin(PIN);
        assertEquals("Wallet 9811111111 is not registered.", tryAgainMessage());
        click(R.id.fragmentTryAgain_btnTryAgain);
        await(ConfirmationFragment.class);
        assertEquals(token, activity.getArguments().getToken());
    }

    @Test
    public void wrongOtpGoesToTryAgainWhichStartsOverFromSplash() throws Exception {
        toOtp("100", WALLET);
        submitOtp("wrong");
        assertEquals("Invalid OTP.", tryAgainMessage());

        // Read right after the click, before idling: try again has already cleared token, OTP code
        // and PIN, and the splash later refills the same ArgsModel with a new token.
        view(R.id.fragmentTryAgain_btnTryAgain).performClick();
        IMEPayActivity.ArgsModel params = activity.getArguments();
        assertEquals("", params.getToken());
        assertEquals("", params.getOtpCode());
        assertEquals("", params.getPin());
        await(SplashFragment.class);
        await(ConfirmationFragment.class);
        assertFalse(params.getToken().isEmpty());
    }

    @Test
    public void tooSmallBalanceFailsThePayment() throws Exception {
        toOtp("500", POOR_WALLET);
        submitOtp(Servers.otpFor(POOR_WALLET));
        assertEquals("Insufficient balance.", tryAgainMessage());
    }

    @Test
    public void splashFailuresShowTheirErrorCodes() throws Exception {
        Map<String, String> failures = new HashMap<>();
        failures.put("wrong:" + MERCHANT, "Unauthorized. (ErrorCode: x101).");
        failures.put(PASSWORD + ":NOPE01", "Token is not generated. (ErrorCode: x101).");
        for (Map.Entry<String, String> failure : failures.entrySet()) {
            // Keys are password:merchant, so credentials[1] is the merchant code: a wrong password
            // for MERCHANT, and an unknown merchant NOPE01.
            String[] credentials = failure.getKey().split(":");
            open(credentials[1], credentials[0], "100");
            enterWallet(WALLET);
            assertEquals(failure.getValue(), tryAgainMessage());
        }

        Map<String, String> answers = new HashMap<>();
        // The server reads answers on every request, so filling it per script below changes its
        // replies without restarting it.
        HttpServer scripted = Servers.scripted(answers);
        System.setProperty("imepay.test.url", Servers.baseUrl(scripted));
        // Each key is the token answer and the merchant answer joined by '|', each as "STATUS
        // BODY"; the expected texts tag token-request failures x101 and merchant-post failures
        // x102.
        Map<String, String> scripts = new HashMap<>();
        scripts.put("200 not json|", "Response could not be parsed. (ErrorCode: x101).");
        scripts.put("403 |", "Connection Forbidden. (ErrorCode: x101).");
        scripts.put("200 {\"ResponseCode\":2,\"TokenId\":\"\"}|", "Token is not generated. (ErrorCode: x101).");
        scripts.put("200 {\"ResponseCode\":0,\"TokenId\":\"T1\"}|200 {\"ResponseCode\":2,\"ResponseDescription\":\"Shop shut.\"}",
                "Shop shut. (ErrorCode: x102).");
        scripts.put("200 {\"ResponseCode\":0,\"TokenId\":\"T1\"}|200 not json", "Response could not be parsed. (ErrorCode: x102).");
        scripts.put("200 {\"ResponseCode\":0,\"TokenId\":\"T1\"}|500 ", "Internal Server Error. (ErrorCode: x102).");
        scripts.put("200 {\"ResponseCode\":0,\"TokenId\":\"T1\"}|200 {\"ResponseCode\":1,\"ResponseDescription\":\"Order closed.\"}",
                "Order closed. (ErrorCode: x102).");
        try {
            for (Map.Entry<String, String> script : scripts.entrySet()) {
                // A limit of -1 keeps the trailing empty step in keys such as "403 |", so steps[1]
                // exists even when the token step fails first.
                String[] steps = script.getKey().split("\\|", -1);
                answers.put("/api/Web/GetToken", steps[0]);
                answers.put("/merchant", steps[1]);
                open(MERCHANT, PASSWORD, "100");
                enterWallet(WALLET);
                assertEquals(script.getKey(), script.getValue(), tryAgainMessage());
            }
        } finally {
            scripted.stop(0);
        }

        int closedPort;
        // Binding port 0 and closing the socket yields a port that was just free and now has no
        // listener, so the connection fails and the no-connection text is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("imepay.test.url", "http://localhost:" + closedPort + "/api/");
        open(MERCHANT, PASSWORD, "100");
        enterWallet(WALLET);
        assertEquals("Connection could not be established. (ErrorCode: x101).", tryAgainMessage());
    }

    /** Scripted answers that take a payment through every step. */
    private static Map<String, String> answeringEveryStep() {
        // Answers every request the flow makes: ValidateUser with code 100 and the other steps
        // with 0, and Payment supplies transaction id 77.
        Map<String, String> answers = new HashMap<>();
        answers.put("/api/Web/GetToken", "200 {\"ResponseCode\":0,\"TokenId\":\"T1\"}");
        answers.put("/merchant", "200 {\"ResponseCode\":0,\"ResponseDescription\":\"Noted.\"}");
        answers.put("/api/Web/V2/ValidateUser", "200 {\"ResponseCode\":100,\"ResponseDescription\":\"Sent.\"}");
        answers.put("/api/Web/V2/ValidateOTP", "200 {\"ResponseCode\":0,\"ResponseDescription\":\"Valid.\"}");
        answers.put("/api/Web/Payment", "200 {\"ResponseCode\":0,\"ResponseDescription\":\"Paid.\",\"TransactionId\":\"77\"}");
        answers.put("/api/Web/Confirm", "200 {\"ResponseCode\":0,\"ResponseDescription\":\"Confirmed.\"}");
        return answers;
    }

    @Test
    public void confirmAnsweringOneTwiceGives101() throws Exception {
        Map<String, String> answers = answeringEveryStep();
        // Confirm answering code 1 is expected to reach the merchant as code 101, with the
        // server's description and the Payment step's transaction id 77.
        answers.put("/api/Web/Confirm", "200 {\"ResponseCode\":1,\"ResponseDescription\":\"Pending.\"}");
        HttpServer scripted = Servers.scripted(answers);
        System.setProperty("imepay.test.url", Servers.baseUrl(scripted));
        try {
            toOtp("100", WALLET);
            // Any OTP works here because the scripted ValidateOTP answers 0 regardless of what is
            // sent.
            submitOtp("123456");
            waitUntil(() -> result != null);
            assertEquals("101|Pending.|77|" + WALLET + "|100|" + refId, result);
        } finally {
            scripted.stop(0);
        }
    }

    @Test
    public void answersThatFitNoCaseGoToTryAgain() throws Exception {
        // Each row replaces one step's answer and gives the expected try-again text; the Confirm
        // row expects the parse-failure text even though its JSON is valid.
        String[][] cases = {
                {"/api/Web/V2/ValidateUser", "200 {\"ResponseCode\":103,\"ResponseDescription\":\"Wallet blocked.\"}", "Wallet blocked."},
                {"/api/Web/V2/ValidateOTP", "200 not json", "Response could not be parsed."},
                {"/api/Web/V2/ValidateOTP", "200 {\"ResponseCode\":2,\"ResponseDescription\":\"OTP expired.\"}", "OTP expired."},
                {"/api/Web/Payment", "200 {\"ResponseCode\":2,\"ResponseDescription\":\"Limit reached.\",\"TransactionId\":\"\"}", "Limit reached."},
                {"/api/Web/Confirm", "200 {\"ResponseCode\":2,\"ResponseDescription\":\"Reversed.\"}", "Response could not be parsed."},
        };
        Map<String, String> answers = new HashMap<>();
        HttpServer scripted = Servers.scripted(answers);
        System.setProperty("imepay.test.url", Servers.baseUrl(scripted));
        try {
            for (String[] c : cases) {
                // putAll restores every step before each row, so only the row's own step differs
                // in the map the running server reads.
                answers.putAll(answeringEveryStep());
                answers.put(c[0], c[1]);
                toConfirmation("100", WALLET);
                submitPin(PIN);
                // A ValidateUser failure appears at PIN submission, before the OTP screen, so only
                // the later steps need an OTP entered.
                if (!c[0].endsWith("ValidateUser")) {
                    await(OtpValidationFragment.class);
                    submitOtp("123456");
                }
                assertEquals(c[0], c[2], tryAgainMessage());
                // Each failure must also close the progress dialog it opened.
                assertNull(progressMessage());
            }
        } finally {
            scripted.stop(0);
        }
    }

    @Test
    public void abortAsksBeforeCancelling() {
        open(MERCHANT, PASSWORD, "100");
        // Back and the image view both raise the same exit question; only the positive answer
        // reports cancellation with the refId and finishes the activity.
        activity.onBackPressed();
        answerExitQuestion(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(result);

        activity.findViewById(R.id.imageView).performClick();
        answerExitQuestion(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancelled|" + refId, result);
        assertTrue(activity.isFinishing());
    }
}
