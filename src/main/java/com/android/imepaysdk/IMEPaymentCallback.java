/*
 * Receives outcomes that IMEPayment's MainCallback forwards: success details, or a cancelled
 * reference id.
 */
package com.android.imepaysdk;

public interface IMEPaymentCallback {
	public void onSuccess(int responseCode, String responseDescription, String transactionId, 
			String msisdn, String amount, String refId);

	public void onTransactionCancelled(String refId);
}
