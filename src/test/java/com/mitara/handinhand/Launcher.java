/*
 * Brings the app up under Robolectric as a device launch would and records the result. start()
 * first creates the manifest's providers, then resolves the launch intent to an activity class and
 * drives that activity through setup. It drains the main looper, prints every visible text in the
 * view tree and renders the decor view into a 1080x1920 PNG. ScreenTests.reset also uses
 * createProviders to rebuild the providers for each test's Application.
 */
package com.mitara.handinhand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (README: the start command): Robolectric creates the
 * Application named in the manifest; as the platform does, the manifest's content providers are
 * created, then the launcher activity from the manifest's MAIN/LAUNCHER filter; it runs the main
 * looper, prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        createProviders(context);
        // The class name comes from the intent the package manager resolves, so a change of
        // launcher activity in the manifest needs no change here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through create, start, resume and visible, and passes the
        // launch intent the way the system would.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the work posted during setup, so the printed texts include what it changed.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + context.getClass().getName() + " and " + launcher.getName());
        printTexts(root);
        // An exact measure and layout at the bitmap's size makes the drawing fill the 1920-by-1080
        // image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target/ is missing,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * The content providers of the manifest, read from the package's provider list: the platform
     * creates them as the app's process starts, Robolectric does not.
     */
    @SuppressWarnings("unchecked")
    public static void createProviders(Context context) {
        try {
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                // Passing the manifest's ProviderInfo gives each provider its declared authority.
                // The raw class cast is what the unchecked warning is suppressed for.
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Checked lookup failures become unchecked, so callers such as reset need no throws
            // clause. A provider class missing from the classpath ends up here.
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons extend TextView, so their labels print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
