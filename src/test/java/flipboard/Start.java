/*
 * Runs one app entry point under Robolectric and records what it shows. A widget provider is
 * hosted through the shadow widget manager; any other class is built as an activity and followed
 * through every activity it starts on its own. The final view is then laid out at 480 by 800, its
 * visible texts are printed, and its drawing is written to a PNG.
 */
package flipboard;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (the suite leaves it out): starts one entry of the app under Robolectric, its host,
 * with the backend stand-in behind it, follows the screens it opens, prints the texts on screen and saves
 * target/start.png.
 *   mvn -q test -Dtest=Start                                    the launcher activity
 *   mvn -q test -Dtest=Start -Dentry=flipboard.widget.FlipboardWidgetMedium
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The entry system property names the class to start; without it, TOCActivity runs.
        Class<?> entry = Class.forName(System.getProperty("entry", "flipboard.activities.TOCActivity"));
        View screen;
        if (AppWidgetProvider.class.isAssignableFrom(entry)) {
            ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(
                    org.robolectric.RuntimeEnvironment.getApplication()));
            // The widget is created with the compact layout as its first view, and settle then
            // gives the provider's work time to post its views.
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) entry, flipboard.app.R.layout.widget_compact);
            settle();
            screen = widgets.getViewFor(id);
        } else {
            // setup runs the activity's create, start and resume steps before the settle.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) entry).setup().get();
            settle();
            // Follow the screens the app opens by itself, as a person would see them.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null; ) {
                // Each started intent is built into the activity it names, and the intent is
                // passed so that its extras arrive. The loop stops at the first activity that
                // starts nothing, or at an intent that has no component.
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                settle();
            }
            System.out.println("Screen: " + activity.getClass().getName());
            screen = activity.getWindow().getDecorView();
        }
        // Exact measure specs force the capture to 480 by 800, whatever size the views ask for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        print(screen);
        // The bitmap has the same size as the layout, so the whole screen is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    /**
     * Runs ten rounds of Await.settle, which is 150 looper passes, because a screen may chain
     * several loads.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Await.settle();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not visible is skipped together with its
     * whole subtree, and each TextView with non-empty text is printed on its own indented line.
     */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
