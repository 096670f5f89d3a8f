/*
 * Runs a company-name search as soon as the screen opens, and again whenever the keyboard's search
 * action is pressed, then lists the names that come back. The field business and the adapter are
 * filled together, in the same order, by the single listener callback. That lets a tapped row's
 * position index the matching ClsBusiness, which is returned to the caller. Only SUCCESS answers
 * touch the list; other results leave the previous rows in place.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks companies up by name with getListBusinessName, starting from the "search" text. A tap
 * on one returns it as "business" with RESULT_OK. An empty result shows the server's message.
 */
public class ActSearchBusiness extends Activity {

	private EditText txtSearch;
	private ListView lstBusiness;
	private TextView lblEmpty;
	/**
	 * Kept parallel to adapter: element i is the company whose name is shown in row i.
	 */
	private ArrayList<ClsBusiness> business = new ArrayList<ClsBusiness>();
	private ArrayAdapter<String> adapter;
	private CtrDispatch ctrDisp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		ClsUtil.setLanguage();

		setContentView(R.layout.lyt_act_search_business);

		txtSearch = (EditText) findViewById(R.id.txtSearch);
		lstBusiness = (ListView) findViewById(R.id.lstBusiness);
		lblEmpty = (TextView) findViewById(R.id.lblEmpty);
		// An ArrayAdapter built with only a layout id needs that layout to be a single TextView,
		// since it writes each name straight into it.
		adapter = new ArrayAdapter<String>(this, R.layout.lyt_lst_item_business);
		lstBusiness.setAdapter(adapter);

		ctrDisp = new CtrDispatch(this);
		dispListeners();

		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a request. Returning false for other actions lets
				// the EditText handle them as usual. The typed text is trimmed, so "  Taxi " is
				// sent as "Taxi".
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ctrDisp.getListBusinessName(0, txtSearch.getText().toString().trim(), true);
					return true;
				}
				return false;
			}
		});

		lstBusiness.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// The position is valid for business only because that list always matches the
				// adapter's order.
				i.putExtra("business", business.get(position));
				setResult(RESULT_OK, i);
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		// Requires a "search" extra. The initial request sends it untrimmed, unlike the keyboard
		// path, and it is written into the field so a new search can start from it.
		String search = getIntent().getExtras().getString("search");
		txtSearch.setText(search);
		ctrDisp.getListBusinessName(0, search, true);
	}

	/**
	 * The value is the company list, or the server's text when nothing was found.
	 */
	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {
			@SuppressWarnings("unchecked")
			public void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {
				if (typeRespInfoDispatch != TypeRespInfoDispatch.SUCCESS) return;
				// Both lists are cleared together so an old row can never point into a new result
				// set.
				business.clear();
				adapter.clear();
				// A String value means no companies: the rows stay empty and the label shows that
				// text instead.
				if (value instanceof String) {
					lblEmpty.setText((String) value);
					lblEmpty.setVisibility(View.VISIBLE);
				} else {
					// Unchecked cast: any value that is not a String is taken to be an ArrayList
					// of ClsBusiness.
					business.addAll((ArrayList<ClsBusiness>) value);
					for (ClsBusiness bus : business) adapter.add(bus.getName());
					lblEmpty.setVisibility(View.GONE);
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
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
			public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
		});
	}

}
