/*
 * Shows a date picker and a 24-hour time picker set from the caller's "dateTime" extra. On
 * confirm, it hands the chosen moment back as the result, in the same text form.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.util.ClsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the date and time of a scheduled ride. Opens at the "dateTime" given (dd/MM/yyyy HH:mm),
 * or now when that is no date, and returns the choice as "dateTime" in the same form.
 */
public class ActDateTimePicker extends Activity {

	/**
	 * The incoming extra and the returned value both use this pattern, so a returned value can be
	 * passed back in to reopen the picker at it.
	 */
	private static final String FORMAT = "dd/MM/yyyy HH:mm";
	private DatePicker dtpDate;
	private TimePicker tmpTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ClsUtil.setLanguage();

		setContentView(R.layout.lyt_act_date_time_picker);

		dtpDate = (DatePicker) findViewById(R.id.dtpDate);
		tmpTime = (TimePicker) findViewById(R.id.tmpTime);
		tmpTime.setIs24HourView(true);

		Calendar cal = Calendar.getInstance();
		try {
			// Text that does not parse leaves cal at the current time, so the pickers open at now.
			// Locale.US keeps the parsing of digits independent of the device language.
			cal.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(getIntent().getExtras().getString("dateTime")));
		} catch (ParseException e) {
		}
		// DatePicker months count from 0, as Calendar's do, so MONTH passes through unchanged:
		// March is 2 in both.
		dtpDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		tmpTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tmpTime.setCurrentMinute(cal.get(Calendar.MINUTE));

		((Button) findViewById(R.id.btnConfirmDateTime)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// set() replaces only year through minute, so seconds and milliseconds keep the
				// current clock's values; FORMAT drops them when the text is built.
				cal.set(dtpDate.getYear(), dtpDate.getMonth(), dtpDate.getDayOfMonth(), tmpTime.getCurrentHour(), tmpTime.getCurrentMinute());
				Intent i = new Intent();
				i.putExtra("dateTime", ClsUtil.convertDateTimeToString(cal.getTime(), FORMAT));
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

}
