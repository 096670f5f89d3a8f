// Stand-in for android.support.v4.app.Fragment (Android support library v4): the platform Fragment, so a
// <fragment> tag in a layout is created and kept by the platform fragment manager.
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this one extends the platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
