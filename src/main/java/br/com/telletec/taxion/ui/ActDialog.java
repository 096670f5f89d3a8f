/*
 * Wraps one Android Dialog whose content comes from a ClsDialog state object. The show methods
 * build a fresh state and apply() copies it to the views, while the setters change state and view
 * together. Button taps, cancels, periodic scans and timed closes all go out to every registered
 * IneDialog. Every timer is posted on one Handler, so stopTimers() cancels any pending scan,
 * timeout and timed close at once. getDlg and setDlg take the state out and put it back.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDialog.TypeStatusDialog;
import br.com.telletec.taxion.model.IneDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's message/progress dialog (layout lyt_dialog: icon, progress bar, text, two buttons).
 * Its timers run on the main looper. A timed message (dismissTime, dismissTimeCustom) closes the
 * dialog after its delay and then reports onDismiss; dismiss() leaves such a message running
 * while dismissForce() closes at once. dismissTime with code -1 only shows the message.
 */
public class ActDialog {

	private Dialog dialog;
	/**
	 * Current state. show and setDlg replace it whole, so the button and cancel callbacks always
	 * read the codes of the last dialog shown.
	 */
	private ClsDialog dlg = new ClsDialog();
	private List<IneDialog> listeners = new ArrayList<IneDialog>();
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * scan is the repeating onScan runnable and closing is the pending timed close. Each is
	 * non-null only while its timer is live, and stopTimers sets both to null.
	 */
	private Runnable scan;
	private Runnable closing;
	/**
	 * Uptime (SystemClock.uptimeMillis) at which the running scan times out; getDlg turns it back
	 * into a remaining timeout.
	 */
	private long scanEnd;
	private ImageView ivIco;
	private ProgressBar pbProgress;
	private TextView txtText;
	private Button btn1;
	private Button btn2;

	public ActDialog(Activity act, Context ctx) {
		dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.lyt_dialog);
		ivIco = (ImageView) dialog.findViewById(R.id.ivDlgIco);
		pbProgress = (ProgressBar) dialog.findViewById(R.id.pbDlgProgress);
		txtText = (TextView) dialog.findViewById(R.id.txtDlgText);
		btn1 = (Button) dialog.findViewById(R.id.btnDlg1);
		btn2 = (Button) dialog.findViewById(R.id.btnDlg2);

		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The code and result are read when the button is tapped, so a later
				// setPositiveButton1 changes what an already shown button reports.
				for (IneDialog listener : listeners) listener.onButton1(dlg.getCode1(), dlg.getResult1());
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (IneDialog listener : listeners) listener.onButton2(dlg.getCode2(), dlg.getResult2());
			}
		});
		// Fires only when the dialog is cancelable (ativeCancel). Timers stop before the cancel is
		// reported, so no scan or timed close runs after it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				stopTimers();
				dlg.setVisible(false);
				for (IneDialog listener : listeners) listener.onCancel(dlg.getScreenID());
			}
		});
	}

	public void addListener(IneDialog listener) {
		listeners.add(listener);
	}

	/** Shows a fresh dialog: no text, no buttons. An ico of 0 shows no icon. */
	public void show(int ico, boolean visibleProgress, boolean ativeCancel) {
		// Stopping timers before the state is replaced keeps a scan that is still pending from
		// firing against the new state.
		stopTimers();
		dlg = new ClsDialog();
		dlg.setIco(ico);
		dlg.setVisibleProgress(visibleProgress);
		dlg.setAtiveCancel(ativeCancel);
		dlg.setVisible(true);
		apply();
		dialog.show();
	}

	public void show(boolean visibleProgress, int screenID) {
		show(0, visibleProgress, false);
		// The screen ID is set after show, because show replaces dlg with a new ClsDialog that
		// would not carry it.
		dlg.setScreenID(screenID);
	}

	/** Calls onScan(code, result) every interval until timeOut, then closes. */
	public void show(int ico, boolean visibleProgress, boolean ativeCancel, long timeOut, int code, Object result, long interval) {
		show(ico, visibleProgress, ativeCancel);
		dlg.setScanCode(code);
		dlg.setResult(result);
		dlg.setScanTimeout(timeOut);
		dlg.setScanInterval(interval);
		// Example: timeOut 30000 with interval 5000 calls onScan about every 5 s and closes at 30
		// s; that close reports nothing to the listeners.
		startScan();
	}

	public void setText(CharSequence text) {
		// Kept in the state as well as on screen, so getDlg and setDlg carry the text.
		dlg.setText(text != null ? text.toString() : null);
		txtText.setText(text);
	}

	public void setPositiveButton1(int code, String label) {
		setPositiveButton1(code, label, null);
	}

	public void setPositiveButton1(int code, String label, Object result) {
		dlg.setCode1(code);
		dlg.setLabel1(label);
		dlg.setResult1(result);
		button(btn1, label);
	}

	public void setPositiveButton2(int code, String label) {
		setPositiveButton2(code, label, null);
	}

	public void setPositiveButton2(int code, String label, Object result) {
		dlg.setCode2(code);
		dlg.setLabel2(label);
		dlg.setResult2(result);
		button(btn2, label);
	}

	public int getVisibleButton1() {
		return btn1.getVisibility();
	}

	public int getVisibleButton2() {
		return btn2.getVisibility();
	}

	public int getScreenID() {
		return dlg.getScreenID();
	}

	/** Value handed to onScan from now on. */
	public void setResultClose(Object result) {
		// Only the value changes; the scan keeps its code, interval and end time.
		dlg.setResult(result);
	}

	/** Shows text; after time ms closes and calls onDismiss(code, result), unless code is -1. */
	public void dismissTime(CharSequence text, final int code, int time, final Object result) {
		closeTimed(text, time, new Runnable() {
			public void run() {
				if (code != -1) for (IneDialog listener : listeners) listener.onDismiss(code, result);
			}
		});
	}

	/** Shows text; after time ms closes and calls onDismiss(result, typeResp, typeAction, message). */
	public void dismissTimeCustom(CharSequence text, int time, final Object result, final Object typeResp, final Object typeAction, final String message) {
		closeTimed(text, time, new Runnable() {
			public void run() {
				for (IneDialog listener : listeners) listener.onDismiss(result, typeResp, typeAction, message);
			}
		});
	}

	/** Hides the window; text, buttons and timers stay for setShow. */
	public void hide() {
		dialog.hide();
		dlg.setVisible(false);
	}

	public void setShow() {
		dialog.show();
		dlg.setVisible(true);
	}

	public void dismiss() {
		// While a timed message is pending this does nothing, so the message stays its full time
		// and still reports; dismissForce skips this check.
		if (closing == null) close();
	}

	public void dismissForce() {
		close();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public ClsDialog getDlg() {
		// Stores the time left so that setDlg restarts the scan where it was. A 30000 ms timeout
		// read 10000 ms after it started is saved as 20000.
		if (scan != null) dlg.setScanTimeout(Math.max(0, scanEnd - SystemClock.uptimeMillis()));
		return dlg.clone();
	}

	/** Puts back a snapshot taken by getDlg on a dialog the caller has shown. */
	public void setDlg(ClsDialog stateDialog) {
		dlg = stateDialog;
		// Visibility follows the real window rather than the snapshot, since the caller shows the
		// dialog itself.
		dlg.setVisible(dialog.isShowing());
		apply();
		// Only a state that had a scan interval restarts its timers.
		if (dlg.getScanInterval() > 0) startScan();
	}

	private void apply() {
		// Resource 0 names no drawable, so it is not loaded and the view is hidden instead.
		if (dlg.getIco() != 0) ivIco.setImageResource(dlg.getIco());
		ivIco.setVisibility(dlg.getIco() != 0 ? View.VISIBLE : View.GONE);
		pbProgress.setVisibility(dlg.isVisibleProgress() ? View.VISIBLE : View.GONE);
		txtText.setText(dlg.getText());
		button(btn1, dlg.getLabel1());
		button(btn2, dlg.getLabel2());
		dialog.setCancelable(dlg.isAtiveCancel());
	}

	private void button(Button btn, String label) {
		btn.setText(label);
		// A null label is how a button is turned off; show starts with both labels null.
		btn.setVisibility(label != null ? View.VISIBLE : View.GONE);
	}

	private void startScan() {
		scanEnd = SystemClock.uptimeMillis() + dlg.getScanTimeout();
		scan = new Runnable() {
			public void run() {
				for (IneDialog listener : listeners) listener.onScan(dlg.getScanCode(), dlg.getResult());
				// After stopTimers or a newer startScan, scan no longer points to this runnable,
				// so it does not post itself again. This holds even when a listener's onScan has
				// itself stopped the timers.
				if (scan == this) handler.postDelayed(this, dlg.getScanInterval());
			}
		};
		handler.postDelayed(scan, dlg.getScanInterval());
		// postAtTime runs on the uptimeMillis clock, the same clock scanEnd was computed from.
		handler.postAtTime(new Runnable() {
			public void run() {
				close();
			}
		}, scanEnd);
	}

	private void closeTimed(CharSequence text, int time, final Runnable report) {
		// Cancels any running scan, so no onScan arrives while the closing message is on screen.
		stopTimers();
		dlg.setVisibleProgress(false);
		dlg.setLabel1(null);
		dlg.setLabel2(null);
		dlg.setStatusDialog(TypeStatusDialog.CLOSING);
		// apply() copies the old state's text to the view, so setText must come after it to put
		// the new text in both state and view.
		apply();
		setText(text);
		closing = new Runnable() {
			public void run() {
				close();
				// close() clears closing before the report runs, so a listener may show or dismiss
				// the dialog again from onDismiss.
				report.run();
			}
		};
		handler.postDelayed(closing, time);
	}

	private void close() {
		stopTimers();
		dialog.dismiss();
		dlg.setVisible(false);
	}

	private void stopTimers() {
		// The handler belongs to this dialog alone, so removing everything touches only its own
		// scan, timeout and close callbacks.
		handler.removeCallbacksAndMessages(null);
		scan = null;
		closing = null;
	}
}
