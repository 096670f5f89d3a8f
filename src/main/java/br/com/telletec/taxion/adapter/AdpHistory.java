/*
 * Binds ride history entries to list rows and passes taps on a row's buttons to the registered
 * IneHistory listeners. getView fills each row from the ClsHistory at that position. Both click
 * handlers pass that same ride object to every listener added through addHisListener, in the order
 * they were added. The list is kept as the reference the caller passed in, so the caller's later
 * changes show after notifyDataSetChanged.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.IneHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the ride history: date, address, status text, the driver's photo when there is one, a
 * rate button for rides not yet rated (IneHistory.onSetRating) and a menu button
 * (IneHistory.onGetHistory).
 */
public class AdpHistory extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<ClsHistory> obj;
	/**
	 * Listeners are only ever added, never removed, so each one keeps being called for as long as
	 * the adapter lives.
	 */
	private List<IneHistory> hisListeners = new ArrayList<IneHistory>();

	public AdpHistory(Context context, ArrayList<ClsHistory> obj) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.obj = obj;
	}

	public void addHisListener(IneHistory listener) {
		hisListeners.add(listener);
	}

	public int getCount() {
		return obj.size();
	}

	public Object getItem(int position) {
		return obj.get(position);
	}

	public ClsHistory getItemOs(int position) {
		return obj.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous ride's views, so every field below is set on
		// each call, and visibility is set in both branches.
		if (convertView == null) convertView = mInflater.inflate(R.layout.lyt_lst_item_history, parent, false);
		final ClsHistory his = obj.get(position);

		((TextView) convertView.findViewById(R.id.txtHisDate)).setText(his.getDate());
		// The number is appended with a comma only when present: address "Rua A" with number "12"
		// shows "Rua A, 12", while a null or empty number shows just "Rua A".
		String number = his.getAddressNumber() != null && his.getAddressNumber().length() > 0 ? ", " + his.getAddressNumber() : "";
		((TextView) convertView.findViewById(R.id.txtHisAddress)).setText(his.getAddress() + number);
		((TextView) convertView.findViewById(R.id.txtHisStatus)).setText(statusText(his.getFlgStatus()));

		ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.ivHisPhoto);
		// The photo bytes are decoded on every bind; a null or zero-length array hides the image
		// instead of showing the last ride's picture.
		if (his.getPhoto() != null && his.getPhoto().length > 0) {
			ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(his.getPhoto(), 0, his.getPhoto().length));
			ivPhoto.setVisibility(View.VISIBLE);
		} else ivPhoto.setVisibility(View.GONE);

		View btnRating = convertView.findViewById(R.id.btnHisRating);
		// A rating of 0 marks a ride not yet rated; any other value hides the rate button.
		btnRating.setVisibility(his.getRating() == 0 ? View.VISIBLE : View.GONE);
		// The handlers are set again on every bind, so a recycled row reports the ride it now
		// shows, not the one it first held.
		btnRating.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (IneHistory listener : hisListeners) listener.onSetRating(his);
			}
		});
		convertView.findViewById(R.id.btnHisMenu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (IneHistory listener : hisListeners) listener.onGetHistory(his);
			}
		});
		return convertView;
	}

	// The same status texts ActDispatch shows for a ride.
	private String statusText(String flgStatus) {
		if ("P".equals(flgStatus)) return context.getString(R.string.lbl_tripulado);
		if ("Q".equals(flgStatus) || "C".equals(flgStatus)) return context.getString(R.string.lbl_cancelled);
		if ("Z".equals(flgStatus) || "ZP".equals(flgStatus)) return context.getString(R.string.lbl_terminate);
		if ("ZR".equals(flgStatus)) return context.getString(R.string.lbl_awaiting_review);
		// Any other status code, or null, shows an empty text.
		return "";
	}
}
