/*
 * Shows a hosted payment page in a WebView. onCreate inflates the layout, turns on JavaScript and
 * hands the launching intent's extras to init. init copies the extras into an ArgsModel and loads
 * the web base URL with ArgsModel.toString() appended as the query string. If there are no extras,
 * or the copy fails with a NullPointerException, the WebView is hidden, a message is shown and an
 * IllegalArgumentException is thrown. The page calls back through WebAppInterface, registered as
 * the script object "Android"; a "back" action from the page and the hardware back key both lead
 * to showExitDialog, and the activity finishes only when the user confirms.
 */
package com.android.imepaysdk.presentation.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.imepaysdk.R;
import com.android.imepaysdk.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class IMEPayWebActivity extends AppCompatActivity {
    WebView webview;
    TextView tvNoData;
    /**
     * Extras of the launching intent; null when it was started without any, which sends init to
     * its error branch.
     */
    Bundle data;
    private ArgsModel params;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web_client);
        webview = findViewById(R.id.webview);
        tvNoData = findViewById(R.id.tv_nodata);
        WebSettings webSettings = webview.getSettings();
        // Must be enabled before the page loads, since the page's script calls into
        // WebAppInterface.
        webSettings.setJavaScriptEnabled(true);
        data = getIntent().getExtras();
        init();
    }

    /**
     * Runs once from onCreate after the views are bound; it reads data, so the extras must already
     * be stored.
     */
    private void init() {
        params = new ArgsModel();
        if (data != null) {
            try {
                params.setAmount(data.getString("amount"));
                params.setMerchantCode(data.getString("merchantCode"));
                params.setMerchantName(data.getString("merchantName"));
                params.setMerchantUrl(data.getString("merchantUrl"));
                params.setModule(data.getString("module"));
                params.setPassword(data.getString("password"));
                params.setUser(data.getString("user"));
                params.setRefId(data.getString("refId"));
                params.setDeliveryUrl(data.getString("deliveryUrl"));

                tvNoData.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
                // toString begins with "?", so the base URL must carry no query of its own; the
                // result looks like base + "?MerchantCode=...&...&Password=..." with each value
                // Uri-encoded.
                String url = UrlConfig.getWebBaseURL() + params.toString();
                webview.loadUrl(url);

                // the full url carries the merchant password, so only the base is printed
                System.out.println("Web url = " + UrlConfig.getWebBaseURL());
            } catch (NullPointerException ex) {
                tvNoData.setText("Incomplete data is sent.");
                tvNoData.setVisibility(View.VISIBLE);
                webview.setVisibility(View.GONE);
                // Rethrown as IllegalArgumentException, so onCreate does not complete and the
                // client set-up below is skipped.
                throw new IllegalArgumentException("Incomplete data is sent.");
            }
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

            });

            // Page script reaches this object as Android, e.g.
            // Android.onActionCallback('{"action":"back"}') or Android.showToast('text').
            webview.addJavascriptInterface(new WebAppInterface(this), "Android");
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Loads every link inside this same WebView and returns true, so navigation
                    // never leaves the activity for an external browser.
                    view.loadUrl(url);
                    return true;
                }
            });
        } else {
            tvNoData.setText("No data is sent.");
            tvNoData.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
            throw new IllegalArgumentException("No data is sent.");
        }
    }

    /**
     * Holds the payment arguments read from the extras; its setters are private, so only this
     * activity fills it, and toString turns the fields into the query string.
     */
    public final class ArgsModel {
        private String merchantCode = "";
        private String merchantName = "";
        private String merchantUrl;
        private String user = "";
        private String password = "";
        private String module = "";
        private String msisdn = "";
        private String refId = "";
        private String amount = "";
        /**
         * pin and otpCode start as null rather than empty; getPin leaves pin empty after each
         * read.
         */
        private String pin;
        private String otpCode;
        private String token = "";
        private String deliveryUrl = "";


        protected ArgsModel() {
        }

        public String getMerchantCode() {
            return merchantCode;
        }

        private void setMerchantCode(String merchantCode) {
            this.merchantCode = merchantCode;
        }

        public String getMerchantName() {
            return merchantName;
        }

        private void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public String getMerchantUrl() {
            return merchantUrl;
        }

        private void setMerchantUrl(String merchantUrl) {
            this.merchantUrl = merchantUrl;
        }

        public String getUser() {
            return user;
        }

        private void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        private void setPassword(String password) {
            this.password = password;
        }

        public String getModule() {
            return module;
        }

        private void setModule(String module) {
            this.module = module;
        }

        public String getMsisdn() {
            return msisdn;
        }

        private void setMsisdn(String msisdn) {
            this.msisdn = msisdn;
        }

        public String getRefId() {
            return refId;
        }

        private void setRefId(String refId) {
            this.refId = refId;
        }

        public String getAmount() {
            return amount;
        }

        private void setAmount(String amount) {
            this.amount = amount;
        }

        public String getToken() {
            return token;
        }

        private void setToken(String token) {
            this.token = token;
        }

        private void setPin(String pin) {
            this.pin = pin;
        }

        public String getOtpCode() {
            return otpCode;
        }

        private void setOtpCode(String otpCode) {
            this.otpCode = otpCode;
        }

        public String getDeliveryUrl() {
            return deliveryUrl;
        }

        private void setDeliveryUrl(String deliveryUrl) {
            this.deliveryUrl = deliveryUrl;
        }

        /**
         * Sets the one-time values (OTP, PIN, token) back to empty strings.
         */
        private void resetTemporaryData() {
            this.otpCode = "";
            this.pin = "";
            this.token = "";
        }

        @Override
        public String toString() {
            // Only nine fields go into the query; msisdn, pin, otpCode and token are left out.
            // Values pass through Uri.encode, so a space or '&' in, say, a merchant name cannot
            // split the parameter list.
            return "?MerchantCode=" + Uri.encode(getMerchantCode()) + "&"
                    + "MerchantName=" + Uri.encode(getMerchantName()) + "&"
                    + "MerchantUrl=" + Uri.encode(getMerchantUrl()) + "&"
                    + "DeleveryUrl=" + Uri.encode(getDeliveryUrl()) + "&"
                    + "Amount=" + Uri.encode(getAmount()) + "&"
                    + "RefId=" + Uri.encode(getRefId()) + "&"
                    + "Module=" + Uri.encode(getModule()) + "&"
                    + "User=" + Uri.encode(getUser()) + "&"
                    + "Password=" + Uri.encode(getPassword());
        }

        /**
         * Read-once: returns the stored PIN and leaves an empty string behind, so a second call
         * right after yields "".
         */
        public String getPin() {
            String tempPin = this.pin;
            pin = "";
            return tempPin;
        }

    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void onActionCallback(String data) {
            // Expects JSON such as {"action":"back"}; input that is not JSON or lacks an "action"
            // key raises JSONException, which is only printed, and any other action value is
            // ignored.
            try {
                JSONObject obj = new JSONObject(data);
                if (obj.getString("action").equalsIgnoreCase("back")) {
                    // onBackPressed shows a dialog, which must happen on the UI thread, so it is
                    // posted there from the script thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println("Button clicked ====="+ data);
        }
    }

    /**
     * super is not called, so back never closes the activity directly; it always goes through the
     * confirmation dialog.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Do you really want to abort the payment?");
        // Yes dismisses and finishes the activity; No, a tap outside or back (setCancelable(true))
        // only dismisses the dialog.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                IMEPayWebActivity.this.finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
