// Stand-in for the Braintree SDK (a billing service). It answers unpaid: a requested payment
// stays pending and no nonce is made, unless a test's own call approves it.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class PayPal {
	private static BraintreeFragment pendingFragment;
	private static PayPalRequest pendingRequest;

	public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
		pendingFragment = fragment;
		pendingRequest = request;
	}

	/** The payment asked for last and not yet approved, or null. */
	public static PayPalRequest pendingRequest() {
		return pendingRequest;
	}

	/** For tests only: approves the pending payment, handing a fresh nonce to the listeners. */
	public static void approvePendingPayment() {
		BraintreeFragment fragment = pendingFragment;
		pendingFragment = null;
		pendingRequest = null;
		PaymentMethodNonce nonce = new PaymentMethodNonce("standin-nonce-" + UUID.randomUUID());
		for (PaymentMethodNonceCreatedListener listener : fragment.listeners) {
			listener.onPaymentMethodNonceCreated(nonce);
		}
	}
}
