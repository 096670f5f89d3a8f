/*
 * Same rows and behaviour as AdpMenu, with nothing added or overridden.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;

/**
 * Menu of the ride history (menu_History arrays); rows as AdpMenu.
 */
public class AdpMenuRide extends AdpMenu {

	public AdpMenuRide(Context context, String[] obj) {
		super(context, obj);
	}
}
