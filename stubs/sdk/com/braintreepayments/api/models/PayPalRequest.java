// Stand-in for the Braintree SDK (a billing service): a PayPal one-time payment of an amount;
// currency and intent are accepted as the app sets them.
package com.braintreepayments.api.models;

public class PayPalRequest {
	public static final String INTENT_AUTHORIZE = "authorize";
	private final String amount;

	public PayPalRequest(String amount) {
		this.amount = amount;
	}

	public PayPalRequest currencyCode(String currencyCode) {
		return this;
	}

	public PayPalRequest intent(String intent) {
		return this;
	}

	public String getAmount() {
		return amount;
	}
}
