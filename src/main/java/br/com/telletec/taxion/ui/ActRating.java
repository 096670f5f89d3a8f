/*
 * Shows the stored stars of a ride, lets the user change them and add a remark, and sends both
 * through CtrDispatch.setRating when the button is tapped. The answer comes back asynchronously to
 * the IneDispatch listener registered in onCreate, which is the only place the screen closes.
 * Every other callback is an empty body the interface requires.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.List;

/**
 * Rates the ride given as "his": stars and a remark sent with setRating. Closes with RESULT_OK
 * once the rating is stored; on a failure it stays open after the dialog's message.
 */
public class ActRating extends Activity {

	private RatingBar rtbRating;
	private EditText txtRemark;
	private Button btnRate;
	private ClsHistory his;
	private CtrDispatch ctrDisp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		// Runs before setContentView so the layout is inflated with the configured language
		// already applied.
		ClsUtil.setLanguage();

		setContentView(R.layout.lyt_act_rating);

		// The starting intent must carry a serializable ClsHistory under "his". Without any
		// extras, getExtras returns null and the screen fails here.
		his = (ClsHistory) getIntent().getExtras().getSerializable("his");

		rtbRating = (RatingBar) findViewById(R.id.rtbRating);
		txtRemark = (EditText) findViewById(R.id.txtRemark);
		btnRate = (Button) findViewById(R.id.btnRate);
		// The bar starts from the rating already stored on the ride, so a ride never rated shows
		// whatever that getter returns.
		rtbRating.setRating(his.getRating());

		ctrDisp = new CtrDispatch(this);
		dispListeners();

		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ride id is kept as text on the history and parsed here, so a non-numeric id
				// throws NumberFormatException on the tap. The rating sent is the bar's current
				// float value, not the one read from the history.
				ctrDisp.setRating(0, Integer.parseInt(his.getCorridaId()), rtbRating.getRating(), txtRemark.getText().toString(), true);
			}
		});
	}

	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {
			public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {
				// Any other result leaves the screen open with the user's input kept, so the
				// button can be tapped again.
				if (typeRespInfoDispatch == TypeRespInfoDispatch.SUCCESS) {
					setResult(RESULT_OK);
					finish();
					// Called right after finish so the exit uses the slide-right animation instead
					// of the default one.
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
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
			public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
		});
	}

}
