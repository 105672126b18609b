/*
 * Robolectric tests for two SDK screens: IMEPayWebActivity, started with and without intent
 * extras, and DownloadImePayFragment, mounted through show() for several status codes. They check
 * the URL the WebView loads, the JavaScript bridge named Android, the abort dialog, the no-data
 * message, and the intents the download button starts.
 */
package com.android.imepaysdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.imepaysdk.presentation.view.activity.IMEPayWebActivity;
import com.android.imepaysdk.presentation.view.fragment.DownloadImePayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAndDownloadScreensTest {
    /**
     * The wallet's package name, used for both the store link and the launcher component below.
     */
    private static final String WALLET_APP = "com.swifttechnology.imepay";

    @Test
    public void webScreenLoadsTheOrderAndAnswersItsPage() {
        // The merchant name holds a space and an ampersand, so the expected URL proves they become
        // %20 and %26, not plus signs.
        Intent intent = new Intent().putExtra("merchantCode", "TEST01").putExtra("merchantName", "Tea & Co")
                .putExtra("merchantUrl", "http://localhost/m").putExtra("deliveryUrl", "http://localhost/d")
                .putExtra("amount", "100").putExtra("refId", "R1").putExtra("module", "MOD")
                .putExtra("user", "u").putExtra("password", "p");
        IMEPayWebActivity activity = Robolectric.buildActivity(IMEPayWebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(UrlConfig.getWebBaseURL() + "?MerchantCode=TEST01&MerchantName=Tea%20%26%20Co&MerchantUrl=http%3A%2F%2Flocalhost%2Fm"
                        + "&DeleveryUrl=http%3A%2F%2Flocalhost%2Fd&Amount=100&RefId=R1&Module=MOD&User=u&Password=p",
                shadowOf(webView).getLastLoadedUrl());

        // The activity registers this object under the JavaScript name Android; calling it
        // directly does what the page's script would do.
        IMEPayWebActivity.WebAppInterface page = (IMEPayWebActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        page.onActionCallback("{\"action\":\"back\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to abort the payment?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Showing the dialog alone must not finish the activity.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted to the main looper before finishing is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webScreenWithoutExtrasSaysSoAndThrows() {
        ActivityController<IMEPayWebActivity> controller = Robolectric.buildActivity(IMEPayWebActivity.class);
        // create() should throw, yet the controller still holds the activity, so the text it set
        // before throwing can be read below.
        try {
            controller.create();
            fail("Started without extras");
        } catch (IllegalArgumentException expected) {
            assertEquals("No data is sent.", expected.getMessage());
        }
        TextView noData = controller.get().findViewById(R.id.tv_nodata);
        assertEquals("No data is sent.", noData.getText().toString());
        assertEquals(View.VISIBLE, noData.getVisibility());
    }

    /**
     * Mounts a fresh fragment with this status and description, replacing the fragment from the
     * previous call, and returns its download button; commitNow runs the transaction at once, so
     * getView() is non-null right away.
     */
    private static Button show(FragmentActivity host, int status) {
        Bundle arguments = new Bundle();
        arguments.putInt("Status", status);
        arguments.putString("Description", "Status " + status);
        DownloadImePayFragment fragment = new DownloadImePayFragment();
        fragment.setArguments(arguments);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        assertEquals("Status " + status, ((TextView) fragment.getView().findViewById(R.id.tv_desc)).getText().toString());
        return fragment.getView().findViewById(R.id.btn_downloadImepay);
    }

    @Test
    public void downloadScreenFollowsTheStatusAndOpensTheWalletApp() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Status 104 hides the button and 105 relabels it.
        assertEquals(View.INVISIBLE, show(host, 104).getVisibility());
        assertEquals("Add Now", show(host, 105).getText().toString());

        Button download = show(host, 102);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("Download IME Pay", download.getText().toString());
        download.performClick();
        // getNextStartedActivity removes the intent it returns, so the later check sees only the
        // intent from the 103 click.
        assertEquals("market://details?id=" + WALLET_APP, shadowOf(host).getNextStartedActivity().getDataString());

        // These lines give the wallet package an activity answering MAIN with the LAUNCHER
        // category, so the status 103 button has an app to start.
        ComponentName launcher = new ComponentName(WALLET_APP, WALLET_APP + ".Main");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        show(host, 103).performClick();
        assertEquals(launcher, shadowOf(host).getNextStartedActivity().getComponent());
    }
}
