/*
 * Shows an array of strings as one-text rows, reusing recycled rows and only replacing their text.
 * getItem returns the string itself and the item id is the position, so a tap maps by index back
 * into the same array.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;

/**
 * List adapter for a menu of plain text items; getItem returns the item's text.
 */
public class AdpMenu extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] obj;

	public AdpMenu(Context context, String[] obj) {
		mInflater = LayoutInflater.from(context);
		this.obj = obj;
	}

	public int getCount() {
		return obj.length;
	}

	public Object getItem(int position) {
		return obj[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = mInflater.inflate(R.layout.lyt_lst_item_menu, parent, false);
		((TextView) convertView.findViewById(R.id.txtMenuValue)).setText(obj[position]);
		return convertView;
	}
}
