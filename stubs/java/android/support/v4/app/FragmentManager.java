// Stand-in for android.support.v4.app.FragmentManager (Android support library v4): finds fragments through
// the activity's platform fragment manager.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public Fragment findFragmentById(int id) {
        // A fragment of another class throws ClassCastException here.
        return (Fragment) manager.findFragmentById(id);
    }
}
