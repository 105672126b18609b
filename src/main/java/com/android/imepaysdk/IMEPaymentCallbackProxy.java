package com.android.imepaysdk;

import java.io.Serializable;

/**
 * This serves as a proxy Callback Listener
 * for the Callbacks from the IMEPay Activity.
 */
public abstract class IMEPaymentCallbackProxy implements Serializable {
    /**
     * Implements Serializable so an instance can be put into an Intent as an extra for the payment
     * activity.
     */
    public abstract void onSuccess(int responseCode, String responseDescription, String transactionId,
                                   String msisdn, String amount, String refId);

    public abstract void onTransactionCancelled(String refId);
}
