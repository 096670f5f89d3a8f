/*
 * The id is given directly, where the SDK goes through getProofOfPayment.
 */
package com.paypal.android.sdk.payments;

/**
 * Stand-in for the PayPal payments SDK's PaymentConfirmation: proof that a payment was made.
 */
public class PaymentConfirmation {

	private final String paymentId;
	private final PayPalPayment payment;

	public PaymentConfirmation(String paymentId, PayPalPayment payment) {
		this.paymentId = paymentId;
		this.payment = payment;
	}

	public String getPaymentId() { return paymentId; }
}
