/*
 * Feeds a list view with payment methods, one row per entry of a list handed in at construction.
 * getView inflates the row layout only for a new view, caches its text and icon views in a
 * ViewHolder kept as the view tag, then sets the label from the payment name and picks an icon
 * drawable by the entry's numeric code.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsFormaPGTO;

import java.util.ArrayList;

public class AdpMenuPGTO extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<ClsFormaPGTO> obj;

	public AdpMenuPGTO(Context context,ArrayList<ClsFormaPGTO> obj) {
		mInflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so getCount and getView read whatever it holds
		// at call time.
		this.obj = obj;
	}

	public int getCount() {
		return obj.size();
	}

	/**
	 * Unlike getView, an invalid position here does not throw: with three items, position 5
	 * returns the empty string.
	 */
	public Object getItem(int position) {
		Object o = "";
		try {
			o = obj.get(position);
		} catch (Exception e) {
			
		}
		return o;
	}

	/**
	 * Row ids are just positions, so an item's id changes if the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lyt_lst_item_pgto, null);
			holder = new ViewHolder();
			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtValue.setText(obj.get(position).getFormaPgto().toString());
		// Codes 0 to 12 each map to one drawable, e.g. code 2 shows ic_master and code 1 ic_visa;
		// any other code clears the image, which keeps a recycled row from still showing the
		// previous item's icon.
		if(obj.get(position).getCode() == 0) {
			holder.ivIco.setImageResource(R.drawable.ic_dinheiro);
		} else if(obj.get(position).getCode() == 2) {
			holder.ivIco.setImageResource(R.drawable.ic_master);
		} else if(obj.get(position).getCode() == 1) {
			holder.ivIco.setImageResource(R.drawable.ic_visa);
		} else if(obj.get(position).getCode() == 3) {
			holder.ivIco.setImageResource(R.drawable.ic_voucher);
		} else if(obj.get(position).getCode() == 4) {
			holder.ivIco.setImageResource(R.drawable.ic_eticket);
		} else if(obj.get(position).getCode() == 5) {
			holder.ivIco.setImageResource(R.drawable.ic_wappa);
		} else if(obj.get(position).getCode() == 6) {
			holder.ivIco.setImageResource(R.drawable.ic_coopataxi_card);
		} else if(obj.get(position).getCode() == 7) {
			holder.ivIco.setImageResource(R.drawable.ic_americancard);
		} else if(obj.get(position).getCode() == 8) {
			holder.ivIco.setImageResource(R.drawable.ic_evoucher);
		} else if(obj.get(position).getCode() == 9) {
			holder.ivIco.setImageResource(R.drawable.ic_voucher_a);
		} else if(obj.get(position).getCode() == 10) {
			holder.ivIco.setImageResource(R.drawable.ic_cheque);
		} else if(obj.get(position).getCode() == 11) {
			holder.ivIco.setImageResource(R.drawable.ic_debito);
		} else if(obj.get(position).getCode() == 12) {
			holder.ivIco.setImageResource(R.drawable.ic_paypal);
		}else holder.ivIco.setImageDrawable(null);
		
		return convertView;
	}

	static class ViewHolder {
		TextView txtValue;
		ImageView ivIco;
	}
}
