package com.android.imepaysdk;

import android.content.Context;
import android.content.Intent;

import com.android.imepaysdk.presentation.view.activity.IMEPayActivity;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is the main entry point
 * to the whole Android SDK for SajiloPay.
 * The application must send it's Context,
 * current instance of Activity, on which it is currently,
 * to the constructor of this class and perform
 * the IMEPayment
 */
public final class IMEPayment {
	private Context context = null;
	/**
	 * Static so that MainCallback, which travels serialized in the Intent, can reach the
	 * merchant's listener. Each performPaymentV1 call replaces the previous one.
	 */
	private static IMEPaymentCallback IMEPaymentCallback = null;

	/**
	 *
	 * @param _context The Context which will be used for
	 * the starting of new Intents and the creation of
	 * new Activities.
	 * @param environment - ENVIRONMENT.LIVE or ENVIRONMENT.TEST
	 */
	public IMEPayment(Context _context, ENVIRONMENT environment){
		this.context = _context;
		// This sets a process-wide flag in UrlConfig, so the most recently constructed IMEPayment
		// decides the base URL for every request.
		if(environment == ENVIRONMENT.LIVE){
			UrlConfig.setPlatformLive(true);
		}
		else{
			UrlConfig.setPlatformLive(false);
		}
	}

	/**
	 * This method initializes the credentials for
	 * the payment and starts the new activity which
	 * takes the user through the wallet OTP process
	 * @param merchantCode
	 * @param merchantName
	 * @param merchantUrl
	 * @param amount
	 * @param refId
	 * @param module
	 * @param paymentCallback
	 */
    public void performPaymentV1(String merchantCode,
                                 String merchantName,
                                 String merchantUrl,
                                 String deliveryUrl,
                                 String amount,
                                 String refId,
                                 String module,
                                 String user,
                                 String password,
                                 IMEPaymentCallback paymentCallback){
        try {
            // The URL object is built only to reject malformed strings and is then discarded.
            new URL(merchantUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("The merchant Url is not valid");
        }

        // Codes longer than nine characters are rejected, but an empty code passes.
        if(merchantCode == null || merchantCode.length() > 9){
            throw new IllegalArgumentException("Invalid Merchant Code.");
        }

        if (merchantName == null || merchantName.length() < 1){
            throw new IllegalArgumentException("Invalid Merchant Name.");
        }

        // The amount must be digits, optionally with a single dot followed by at least one digit.
        if(!validateCurrency(amount)){
            throw new IllegalArgumentException("Invalid Amount: " + amount + ". Please enter proper amount");
        }

        if(refId == null){
            throw new IllegalArgumentException("Invalid Reference Id.");
        }

        if (module == null || module.length() < 1){
            throw new IllegalArgumentException("Invalid Module.");
        }

        if (user == null || user.length() < 1){
            throw new IllegalArgumentException("Invalid User.");
        }

        if (password == null || password.length() < 1){
            throw new IllegalArgumentException("Invalid password.");
        }

        //All validations passed.
        Intent intent = new Intent(context ,IMEPayActivity.class);
        intent.putExtra("merchantCode", merchantCode);
        intent.putExtra("merchantName", merchantName);
        intent.putExtra("merchantUrl", merchantUrl);
        intent.putExtra("amount", amount);
        intent.putExtra("refId", refId);
        intent.putExtra("module", module);
        intent.putExtra("user", user);
        intent.putExtra("password", password);
        intent.putExtra("deliveryUrl", deliveryUrl);
        // The listener must be stored before the activity starts so MainCallback finds it when the
        // activity reports back.
        IMEPayment.IMEPaymentCallback = paymentCallback;
        // The Intent carries this Serializable proxy rather than the merchant's callback, which
        // need not be Serializable.
        intent.putExtra("Listener", new MainCallback());
        // NEW_TASK lets a non-Activity context start the activity. REORDER_TO_FRONT brings a
        // running IMEPayActivity forward instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
	
	/**
	 * Accepts "100", "0.5" and ".5". Rejects null, "", "1.", "1.2.3", "-5" and "1,000".
	 */
	private boolean validateCurrency(String amount){
		if(amount == null){
			return false;
		}
		
		if(amount.length() < 1){
			return false;
		}
		
		String expression = "[\\d]+";
		
		if(amount.contains(".")){
			expression = "[\\d]*\\.[\\d]+";
		}
		
		return amount.matches(expression);
	}

	/**
	 * Forwards the activity's results to the static listener. It throws NullPointerException if no
	 * listener is set when a result arrives.
	 */
	static class MainCallback extends IMEPaymentCallbackProxy {
		@Override
		public void onSuccess(int responseCode, String responseDescription, String transactionId,
				String msisdn, String amount, String refId) {
			if(IMEPaymentCallback == null){
				throw new NullPointerException("IMEPaymentCallback cannot be null");
			}
			IMEPaymentCallback.onSuccess(responseCode, responseDescription, transactionId,
					msisdn, amount, refId);
		}

		@Override
		public void onTransactionCancelled(String refId) {
			if(IMEPaymentCallback == null)
			{
				throw new NullPointerException("IMEPaymentCallback cannot be null");
			}
			IMEPaymentCallback.onTransactionCancelled(refId);
		}
	}
}
