/*
 * This class takes no payment intent, which the SDK's constructor requires.
 */
package com.paypal.android.sdk.payments;

import java.math.BigDecimal;

/**
 * Stand-in for the PayPal payments SDK's PayPalPayment (the SDK is not served on Maven Central):
 * what is to be paid.
 */
public class PayPalPayment {

	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
	}
}
