// Stand-in for the Braintree SDK (a billing service): told when a payment was approved.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener {
	void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
