/*
 * Opens LoaderActivity from a launcher intent, then keeps opening whatever screen the previous one
 * started, so the loop follows the app's own chain until `started()` gives back null. Each screen
 * is reported by class name, followed by a depth-first walk of its decor view that prints every
 * visible non-empty text. After the chain ends, the latest toast is printed and the last screen is
 * rendered to a bitmap and written to disk.
 */
package allview.allviewassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: launches LoaderActivity as the launcher icon would, follows each screen the app
 * opens, prints its name and visible text, and writes a PNG of the last one (target/last-screen.png).
 * Run with: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoaderActivity.class.getName());
        // `screen` starts null, but the loop condition holds on the first pass because `intent` is
        // built non-null, so `screen` is always set before it is used after the loop.
        Activity screen = null;
        while (intent != null) {
            screen = open(intent);
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            intent = started();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = screen.getWindow().getDecorView();
        // `createBitmap` throws for a zero width or height, so a decor view that was never laid
        // out (0 x 0) yields a 1 x 1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the `target` folder must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view that is not VISIBLE (INVISIBLE or GONE) cuts off its whole subtree. Buttons and edit
     * fields extend TextView, so their labels print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
