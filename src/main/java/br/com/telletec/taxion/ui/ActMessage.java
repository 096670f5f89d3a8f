/*
 * Shows one ride's chat from the messages CtrDispatch keeps. loadMessages rebuilds the list from
 * getChat, marks the ride read and scrolls to the end. It runs in onResume, on each SerDispatch
 * broadcast while the screen is in front, and after a successful send. A send goes through
 * setDispatchMessage with the chat's last message ID, and its answer arrives in onGetLstMessage.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.List;

/**
 * Chat of the ride "corridaId" with the driver or company. Messages sent by the app (origin 1)
 * and received ones are shown apart. The list is read again whenever SerDispatch announces new
 * messages, and what is shown is marked read. Sending stays off once the ride is over (Q, C, Z),
 * since no answer can come.
 */
public class ActMessage extends Activity {

	private ListView lstMessage;
	private EditText txtMessage;
	private Button btnSend;
	private AdpMessage adapter;
	private CtrDispatch ctrDisp;
	/**
	 * Ride ID from the intent; every CtrDispatch call on this screen is keyed by it.
	 */
	private String corridaId;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		ClsUtil.setLanguage();

		setContentView(R.layout.lyt_act_message);

		corridaId = getIntent().getExtras().getString("corridaId");
		String status = getIntent().getExtras().getString("status");
		// Optional encoded image bytes; without them the photo view keeps the layout's own
		// visibility.
		byte[] photo = getIntent().getExtras().getByteArray("photo");

		lstMessage = (ListView) findViewById(R.id.lstMessage);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		btnSend = (Button) findViewById(R.id.btnSend);
		if (photo != null) {
			ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
			ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
			ivPhoto.setVisibility(View.VISIBLE);
		}
		// For the ended statuses Q, C and Z the whole send area is hidden, not just the button.
		if ("Q".equals(status) || "C".equals(status) || "Z".equals(status))
			findViewById(R.id.lytSend).setVisibility(View.GONE);

		adapter = new AdpMessage(this);
		lstMessage.setAdapter(adapter);

		ctrDisp = new CtrDispatch(this);
		dispListeners();

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = txtMessage.getText().toString().trim();
				// Blank or spaces-only text is not sent.
				if (msg.length() > 0)
					ctrDisp.setDispatchMessage(0, corridaId, ctrDisp.getLastMessageIDChat(corridaId), msg, true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setOpenActMessage(true);
		// The receiver listens only while the screen is in front; the read that follows catches
		// any broadcasts missed while paused.
		registerReceiver(receiver, new IntentFilter(SerDispatch.BROADCAST_ACTION_SEND));
		loadMessages();
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause pairs with the registration in onResume, so no reload
		// runs while the screen is paused.
		unregisterReceiver(receiver);
		App.setOpenActMessage(false);
		super.onPause();
	}

	private void loadMessages() {
		ClsMessageRide chat = ctrDisp.getChat(corridaId);
		// Clearing before adding replaces the whole list each time, so repeated broadcasts do not
		// duplicate rows.
		adapter.clear();
		if (chat != null && chat.getLst() != null) adapter.addAll(chat.getLst());
		// Everything now loaded counts as read, even if the user never scrolls to it.
		ctrDisp.setReadMessage(corridaId);
		// Moves the list to the newest message, the last one added.
		lstMessage.setSelection(adapter.getCount() - 1);
	}

	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {
			public void onGetLstMessage(TypeRespInfoDispatch typeRespDispatch, boolean isStatusChanged) {
				// A success clears the typed text and reloads; any other answer leaves the text in
				// place for another try.
				if (typeRespDispatch == TypeRespInfoDispatch.SUCCESS) {
					txtMessage.setText("");
					loadMessages();
				}
			}
			// Only onGetLstMessage matters here; the remaining callbacks exist to satisfy
			// IneDispatch and do nothing.
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespDispatch, List<ClsMarkerTaxi> markerTaxiList) {}
			public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespDispatch) {}
			public void onSetCancelDispatch(TypeRespInfoDispatch typeRespDispatch) {}
			public void onGetInfoDispatch(TypeRespInfoDispatch typeRespDispatch, String info) {}
			public void onGetLastOS(TypeRespInfoDispatch typeRespDispatch, String currentDispatch, String lastDispatch) {}
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespDispatch) {}
			public void onGetBusinessName(TypeRespInfoDispatch typeRespDispatch, String business) {}
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onGetTaxiPost(String dataResp) {}
			public void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}
			public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
			public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
		});
	}

	/**
	 * One row a message: the text on the right for messages sent by the app, on the left for the
	 * received ones.
	 */
	private static class AdpMessage extends ArrayAdapter<ClsMessage> {

		AdpMessage(Context ctx) {
			super(ctx, R.layout.lyt_lst_item_message);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given and inflates a new one otherwise.
			View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.lyt_lst_item_message, parent, false);
			ClsMessage msg = getItem(position);
			TextView lblSent = (TextView) view.findViewById(R.id.lblMessageSent);
			TextView lblReceived = (TextView) view.findViewById(R.id.lblMessageReceived);
			// Both labels are set every time, because a recycled row may last have shown the other
			// kind of message.
			lblSent.setVisibility(msg.getOrigin() == 1 ? View.VISIBLE : View.GONE);
			lblReceived.setVisibility(msg.getOrigin() == 1 ? View.GONE : View.VISIBLE);
			(msg.getOrigin() == 1 ? lblSent : lblReceived).setText(msg.getMessage());
			return view;
		}
	}

}
