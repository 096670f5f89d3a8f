// Stand-in for android.support.v4.app.FragmentActivity (Android support library v4, served only as AARs):
// a plain Activity whose support fragment manager hands on to the platform one, which inflates <fragment> tags.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Each call returns a new wrapper, whereas the support library returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
