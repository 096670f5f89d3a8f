/*
 * Compares the current time with the last stamp from setTimeLastModification. For example, with a
 * stamp at 10,000 ms, a size change at 10,300 is suppressed and one at 10,600 is reported. The
 * stamp starts at 0, so early changes are reported.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports size changes through onSize, except those within half a second of the last
 * modification the screen made itself (setTimeLastModification), so its own changes do not
 * report back.
 */
public class ClsCustomScrollView extends ScrollView {

	public interface EventScrollChangeListener {
		void onSize();
	}

	private EventScrollChangeListener listener;
	private long timeLastModification;

	public ClsCustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventChangedListener(EventScrollChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Expects a System.currentTimeMillis() value, since onSizeChanged compares against that clock.
	 */
	public void setTimeLastModification(long timeLastModification) {
		this.timeLastModification = timeLastModification;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A gap of exactly 500 ms is still suppressed, because the test is strictly greater.
		if (listener != null && System.currentTimeMillis() - timeLastModification > 500) listener.onSize();
	}
}
