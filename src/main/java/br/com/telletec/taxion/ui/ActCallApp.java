/*
 * Reads typeScreen from the launching Intent, starts the matching screen, and always finishes
 * itself.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the push notification: M opens the main screen, C the ride, and A the ride with its
 * rating (ActDispatch opens the rating for typeScreen "A").
 */
public class ActCallApp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// With no extras, or no typeScreen, the value is null, and null falls through to ActMain.
		String typeScreen = extras != null ? extras.getString("typeScreen") : null;
		Intent start;

		if ("C".equals(typeScreen) || "A".equals(typeScreen)) {
			start = new Intent(this, ActDispatch.class);
			// Reads the key "corridaID" but writes "corridaId". Bundle keys are case-sensitive, so
			// each side must keep its own spelling.
			start.putExtra("corridaId", extras.getString("corridaID"));
			if ("A".equals(typeScreen)) start.putExtra("typeScreen", "A");
		} else {
			start = new Intent(this, ActMain.class);
		}

		startActivity(start);
		// Ends this screen so that Back from the opened screen does not return here.
		finish();
	}

}
