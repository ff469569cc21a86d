/*
 * Boots the launcher HomeActivity under Robolectric against the server from AppTestSupport and
 * lets pending work run. It then prints the server's base url, the activity's class name and the
 * visible text and web urls on the screen. Finally it renders the decor view into target/home.png.
 */
package com.zennomex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennomex.app.HomeActivity;
import com.zennomex.testing.AppTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (not a test): the launcher activity with the server stand-in, printing what
 * the screen shows and saving a PNG of it to target/home.png. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws IOException {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets pending work run first, so the printout and picture reflect the screen after that
        // work.
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("server: " + server.getBaseUrl());
        System.out.println("screen: " + activity.getClass().getName());
        print(root, "  ");
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero width or
        // height, as a view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must
        // exist, or FileOutputStream throws.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views, buttons among them, print their text; a web view prints its current url.
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof android.webkit.WebView) {
            System.out.println(indent + "[web page] " + ((android.webkit.WebView) view).getUrl());
        }
        // Children print at the same indent, so the output is a flat list in child order, not an
        // indented tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
