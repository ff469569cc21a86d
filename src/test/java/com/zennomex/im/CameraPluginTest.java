/*
 * Takes the camera entry of a conversation's extension panel from the permission check to the
 * uploaded image message. A click with no granted permissions must only request them. With
 * permissions granted, the capture result opens DoodleActivity, whose saved edit is sent back to
 * the conversation, uploaded to the test server and shown as an image message. The activity
 * results are handed back through Robolectric shadows in the order the real screens would produce
 * them.
 */
package com.zennomex.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennomex.baselibrary.activity.DoodleActivity;
import com.zennomex.im.activity.ConversationActivity;
import com.zennomex.testing.AppTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode makes bitmaps really hold, draw and compress pixels, which the pixel checks
 * on the saved doodle need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPluginTest extends AppTestSupport {
    private ConversationActivity screen;
    private ViewGroup extension;

    @Before
    public void openConversation() {
        // Conversation type 1 with "u-2002" opens a one-to-one conversation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("targetId", "u-2002").putExtra("conversationType", 1);
        screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The extension panel is the third child of the root's first child; its first entry is the
        // camera.
        extension = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(2);
    }

    /**
     * The down time and the event time are both now; the meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void withoutPermissionsTheyAreAskedForAndNothingStarts() {
        TextView camera = (TextView) extension.getChildAt(0);
        assertEquals("拍照", camera.getText().toString());
        // Index 1 of the compound drawables is the top one, so the camera entry shows its icon
        // above the label.
        assertTrue(camera.getCompoundDrawables()[1] != null);
        camera.performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Either nothing was started or what was started is not an image capture.
        assertTrue(started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()));
    }

    @Test
    public void aPhotoIsDoodledOnAndSentToTheServer() throws Exception {
        // With these permissions already granted, the click goes straight to the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        extension.getChildAt(0).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file is shared through the app's content provider authority and not as a file
        // URI.
        assertEquals("com.zennomex.app.provider", output.getAuthority());

        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // A successful capture starts DoodleActivity for a result; cancelling it at once must send
        // nothing and leave the camera usable again.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        extension.getChildAt(0).performClick();
        capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        Intent doodle = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DoodleActivity.class.getName(), doodle.getComponent().getClassName());
        // DoodleActivity reads the image from image_path_original and saves its edit to
        // image_path_after_crop; here a 100x100 white PNG is written to the first path.
        try (FileOutputStream out = new FileOutputStream(doodle.getStringExtra("image_path_original"))) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        DoodleActivity editor = Robolectric.buildActivity(DoodleActivity.class, doodle).setup().get();
        ViewGroup editorRoot = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        View canvas = editorRoot.getChildAt(1);
        // The canvas needs a size and one draw before touch coordinates map onto the image.
        canvas.layout(0, 0, 100, 100);
        canvas.draw(new android.graphics.Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // A horizontal stroke along y=50 from x=10 to x=90 marks pixel (50,50) while pixel (50,10)
        // stays white.
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 50);
        touch(canvas, MotionEvent.ACTION_MOVE, 90, 50);
        // The root's first child is the button that saves the edit and finishes with RESULT_OK.
        editorRoot.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File edited = new File(doodle.getStringExtra("image_path_after_crop"));
        Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
        // The saved image keeps the 100 pixel width of the original.
        assertEquals(100, saved.getWidth());
        assertNotEquals(Color.WHITE, saved.getPixel(50, 50));
        assertEquals(Color.WHITE, saved.getPixel(50, 10));

        // Returning the doodle result to the conversation starts the upload of the edited file
        // under files/hipsmsg/.
        shadowOf(screen).receiveResult(doodle, Activity.RESULT_OK, null);
        waitFor(() -> !server.getFiles().keySet().stream().filter(path -> path.startsWith("files/hipsmsg/")).findAny().isEmpty());
        Map.Entry<String, byte[]> upload = server.getFiles().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("files/hipsmsg/")).findFirst().get();
        // The uploaded key ends with the edited file's name, and its bytes match the saved file
        // exactly.
        assertTrue(upload.getKey().endsWith(edited.getName()));
        assertArrayEquals(Files.readAllBytes(edited.toPath()), upload.getValue());
        ViewGroup messages = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getChildAt(1);
        // The new message is the last child of the list's first child, and it must turn into an
        // ImageView.
        waitFor(() -> ((ViewGroup) messages.getChildAt(0)).getChildAt(((ViewGroup) messages.getChildAt(0)).getChildCount() - 1) instanceof ImageView);
    }
}
