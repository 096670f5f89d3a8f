/*
 * The SDK pays through an activity and a result intent; here pay answers at once.
 */
package com.paypal.android.sdk.payments;

import java.util.UUID;

/**
 * Stand-in for the PayPal payments SDK's billing (the SDK is not served on Maven Central). A plain
 * billing: every payment answers unpaid (null) unless a test's own call to setPaid(true) lets the
 * payer pay; then it answers a confirmation with a new payment id.
 */
public class PayPalService {

	private static boolean paid = false;

	/** For tests: whether the payer completes the payments asked from now on. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	public static PaymentConfirmation pay(PayPalPayment payment) {
		if (!paid) return null;
		return new PaymentConfirmation("PAY-" + UUID.randomUUID().toString(), payment);
	}
}
