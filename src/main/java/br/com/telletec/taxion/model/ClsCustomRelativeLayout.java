/*
 * Passes size changes and down, move and up touches to one optional listener, then lets
 * RelativeLayout handle them as usual, so the listener only observes. Setting a new listener
 * replaces the old one, and null stops reporting.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes and the touches passing through it (touches are
 * still delivered to its children).
 */
public class ClsCustomRelativeLayout extends RelativeLayout {

	public interface EventChangeListener {
		void onSizeChanged();
		void onActionDown();
		void onActionMove();
		void onActionUp();
	}

	private EventChangeListener listener;

	/**
	 * Only the (Context, AttributeSet) constructor exists, which is the one used when the view is
	 * inflated from XML.
	 */
	public ClsCustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventChangedListener(EventChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) listener.onSizeChanged();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (listener != null) {
			// getActionMasked strips the pointer index, so pointer down/up and cancel fall to
			// default. A cancelled gesture never reaches onActionUp.
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: listener.onActionDown(); break;
				case MotionEvent.ACTION_MOVE: listener.onActionMove(); break;
				case MotionEvent.ACTION_UP: listener.onActionUp(); break;
				default: break;
			}
		}
		// The return value, which tells whether the touch was handled, comes from RelativeLayout
		// alone. The listener calls never change it.
		return super.dispatchTouchEvent(ev);
	}
}
