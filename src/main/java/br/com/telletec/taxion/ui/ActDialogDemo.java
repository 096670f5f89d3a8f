/*
 * Inflates the given layout into a translucent, title-less full-screen Dialog. It tells each
 * IneDialogDemo, by the demo's name, when the user taps through the demo or ticks its check box;
 * show() only opens it.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import br.com.telletec.taxion.model.IneDialogDemo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a demo layout over the whole screen. A tap on it reports onClickLayout and closes it; the
 * layout's check box ("don't show again") reports onClickCheck.
 */
public class ActDialogDemo {

	private Dialog dialog;
	private String name;
	private List<IneDialogDemo> listeners = new ArrayList<IneDialogDemo>();

	public ActDialogDemo(Activity act, int layout, String name) {
		this.name = name;
		dialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
		// Inflated without a parent, so the layout fills the translucent window as its whole
		// content.
		View view = LayoutInflater.from(act).inflate(layout, null);
		dialog.setContentView(view);

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (IneDialogDemo listener : listeners) listener.onClickLayout(ActDialogDemo.this.name);
				// Listeners hear of the tap before the dialog closes, so they still act while it
				// is on screen.
				dialog.dismiss();
			}
		});

		// Only the first check box found depth-first is wired; a layout without one gets no check
		// listener. A tap on the check box is taken by the check box itself and does not close the
		// demo.
		CheckBox chk = findCheckBox(view);
		if (chk != null) chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				for (IneDialogDemo listener : listeners) listener.onClickCheck(ActDialogDemo.this.name, isChecked);
			}
		});
	}

	public void addListener(IneDialogDemo listener) {
		listeners.add(listener);
	}

	public void show() {
		dialog.show();
	}

	private CheckBox findCheckBox(View view) {
		// Checks the view itself, then each child of a group in order, recursing into nested
		// groups.
		if (view instanceof CheckBox) return (CheckBox) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CheckBox chk = findCheckBox(((ViewGroup) view).getChildAt(i));
				if (chk != null) return chk;
			}
		}
		return null;
	}
}
