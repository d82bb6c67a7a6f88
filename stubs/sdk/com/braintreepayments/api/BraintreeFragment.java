// Stand-in for the Braintree SDK (a billing service): holds the client token and the listeners
// that a payment approval is handed to. No payment screen exists here.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {
	final List<PaymentMethodNonceCreatedListener> listeners = new ArrayList<>();

	private BraintreeFragment() {
	}

	public static BraintreeFragment newInstance(Activity activity, String clientToken) throws InvalidArgumentException {
		if (clientToken == null || clientToken.isEmpty()) {
			throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
		}
		return new BraintreeFragment();
	}

	public void addListener(PaymentMethodNonceCreatedListener listener) {
		listeners.add(listener);
	}
}
