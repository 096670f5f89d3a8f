/*
 * Shows the fare from the ClsRide extra and, on Pay, builds a payment in BRL from the price text
 * and asks PayPalService for a PaymentConfirmation. A confirmation is reported to the server
 * through CtrDispatch.setPayment with its payment ID. Only a SUCCESS answer to that call closes
 * the screen with RESULT_OK.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.List;

/**
 * Pays the fare of the ride given as "ride" (status ZP) through PayPal. A payment made is sent
 * with setPayment and the screen closes with RESULT_OK; an unpaid one leaves the ride as it is.
 */
public class ActPayment extends Activity {

	private TextView lblPaymentInfo;
	/**
	 * Read once in onCreate; every later step uses its price and corrida ID.
	 */
	private ClsRide ride;
	private CtrDispatch ctrDisp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		ClsUtil.setLanguage();

		setContentView(R.layout.lyt_act_payment);

		// The extra must hold a ClsRide; its price text is shown as it is.
		ride = (ClsRide) getIntent().getExtras().getSerializable("ride");

		((TextView) findViewById(R.id.lblFare)).setText(getString(R.string.lbl_payment_fare, ride.getPrice()));
		lblPaymentInfo = (TextView) findViewById(R.id.lblPaymentInfo);

		ctrDisp = new CtrDispatch(this);
		dispListeners();

		((Button) findViewById(R.id.btnPay)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The price is text with a comma decimal mark, so "12,50" becomes 12.50 for
				// BigDecimal. The description is the app name followed by the ride ID.
				PayPalPayment payment = new PayPalPayment(new BigDecimal(ride.getPrice().replace(",", ".")), "BRL",
						getString(R.string.app_name) + " " + ride.getCorridaId());
				PaymentConfirmation confirmation = PayPalService.pay(payment);
				// A null confirmation means nothing was paid: the message is shown and the ride is
				// left as it is.
				if (confirmation == null) {
					lblPaymentInfo.setText(R.string.msg_payment_not_done);
					lblPaymentInfo.setVisibility(View.VISIBLE);
				} else {
					lblPaymentInfo.setVisibility(View.GONE);
					// "PAYPAL" names the method, the price goes as the original text and the
					// PayPal payment ID goes as the reference.
					ctrDisp.setPayment(0, ride.getCorridaId(), "PAYPAL", ride.getPrice(), confirmation.getPaymentId(), true);
				}
			}
		});
	}

	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {
			public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {
				// Any answer other than SUCCESS leaves the screen open and shows no message.
				if (typeRespInfoDispatch == TypeRespInfoDispatch.SUCCESS) {
					setResult(RESULT_OK);
					finish();
					// The right-side slide reverses the left-side slide used when the screen
					// opened.
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
			// The remaining callbacks exist only to satisfy IneDispatch and do nothing.
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespDispatch, List<ClsMarkerTaxi> markerTaxiList) {}
			public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespDispatch) {}
			public void onSetCancelDispatch(TypeRespInfoDispatch typeRespDispatch) {}
			public void onGetInfoDispatch(TypeRespInfoDispatch typeRespDispatch, String info) {}
			public void onGetLastOS(TypeRespInfoDispatch typeRespDispatch, String currentDispatch, String lastDispatch) {}
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespDispatch) {}
			public void onGetLstMessage(TypeRespInfoDispatch typeRespDispatch, boolean isStatusChanged) {}
			public void onGetBusinessName(TypeRespInfoDispatch typeRespDispatch, String business) {}
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onGetTaxiPost(String dataResp) {}
			public void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
		});
	}

}
