/*
 * Runs the whole app once under Robolectric and saves a picture of its first screen after sign-in,
 * using ActMainTest's helpers to set the location, launch the activity, wait on conditions and
 * type the login. The order matters: the server is started and the location set before the launch,
 * and each wait guards the next step, because the login form and then the button bar only show
 * after the app's own work has run.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import br.com.telletec.taxion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * Not a test: starts the app in its host (README: mvn -B test -Dtest=StartApp). The stand-in server
 * comes up, Robolectric launches the manifest's launcher activity on a device at a known fix, the
 * demo account of stubs/data/users.csv is typed on its login fields, and the screen is written to
 * target/ActMain.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        System.out.println("Stand-in server on http://127.0.0.1:" + StubServer.PORT + "/");

        ActMainTest.fixAtPaulista();

        final Activity act = ActMainTest.launch();
        // Typing any earlier would fill fields the app has not shown yet.
        ActMainTest.await(() -> act.findViewById(R.id.lytLogin).getVisibility() == View.VISIBLE);
        ActMainTest.typeLogin(act, "demo@exemplo.com.br", "demo123");
        // Both conditions must hold, because the button bar can show while the address still reads
        // the locating label, and that label would then be captured.
        ActMainTest.await(() -> act.findViewById(R.id.lytButtons).getVisibility() == View.VISIBLE
                && !((TextView) act.findViewById(R.id.txtAddress)).getText().toString().equals(act.getString(R.string.lbl_locating_address)));

        View root = act.getWindow().getDecorView();
        int width = act.getResources().getDisplayMetrics().widthPixels, height = act.getResources().getDisplayMetrics().heightPixels;
        // The view is measured and laid out at exactly the display size, so the drawing covers the
        // whole screen. At w360dp and xhdpi the width is 720 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Pixels only reach the bitmap because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));

        File png = new File("target", "ActMain.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png);
    }
}
