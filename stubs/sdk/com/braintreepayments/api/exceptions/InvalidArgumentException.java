// Stand-in for the Braintree SDK (a billing service): thrown when a fragment gets no client token.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
	public InvalidArgumentException(String message) {
		super(message);
	}
}
