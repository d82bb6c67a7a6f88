// Stand-in for the Braintree SDK (a billing service): the one-time nonce of an approved payment.
package com.braintreepayments.api.models;

public class PaymentMethodNonce {
	private final String nonce;

	public PaymentMethodNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getNonce() {
		return nonce;
	}
}
