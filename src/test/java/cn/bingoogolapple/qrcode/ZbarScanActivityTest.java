/*
 * Robolectric tests of the zbar scan screen, driven through its views as a user would drive them.
 * A fake media-store provider and a PNG generator let a test pick a picture from the album. The
 * provider answers every query with one DATA column holding the chosen path, so any lookup of the
 * picked uri gets that path. The tests cover which scan view the isBoxScan extra shows, the flash
 * and back buttons, the permission request before the album opens, a picture with no code, and the
 * darkness hint on the tip text.
 */
package cn.bingoogolapple.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import cn.bingoogolapple.qrcode.zbar.R;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZbarScanActivityTest {

    /**
     * The device's media store: every picture uri answers the path of the last picture made.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; pickFromAlbum sets it before
         * registering the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row and one DATA column, so whatever uri and projection are asked for, the
            // answer is the same path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A PNG of the text's QR code (or a blank picture for null), made with zxing.
     */
    public static String qrCodePng(String text) throws IOException, WriterException {
        // new BitMatrix(200) is a 200×200 matrix with no bits set, which draws an all-white
        // picture with nothing to decode; a text gives a 200×200 QR code.
        BitMatrix matrix = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set bits become black pixels and clear bits white ones.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        // A temp file, so each call gives a new path.
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    /**
     * Opens the scan screen, taps the album and picks the picture at path.
     */
    public static ZbarScanActivity pickFromAlbum(Intent intent, String path) {
        MediaProvider.path = path;
        // Registers the fake under the media store authority, so queries for MediaStore uris reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // setup drives the activity through create, start and resume.
        ZbarScanActivity screen = Robolectric.buildActivity(ZbarScanActivity.class, intent).setup().get();
        click(screen, R.id.iv_album);
        // Takes the activity that the album tap started and checks that it is a pick intent. This
        // fails if the tap started none, as happens when the permissions are not granted.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Returns the picker's result as if the user chose media item 7; any id would do, since
        // the provider ignores the uri.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        return screen;
    }

    /**
     * Clicks as a user does: ButterKnife takes the next click only once the main looper has run.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen with isBoxScan set or clear, which chooses between the half-screen and
     * full-screen scan views.
     */
    private static ZbarScanActivity open(boolean boxScan) {
        return Robolectric.buildActivity(ZbarScanActivity.class,
                new Intent().putExtra("isBoxScan", boxScan)).setup().get();
    }

    @Test
    public void boxScanPicksTheHalfScreenView() {
        ZbarScanActivity box = open(true);
        assertEquals(View.GONE, box.findViewById(R.id.zbarview).getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.zbarviewNotFullScreen).getVisibility());
        ZbarScanActivity full = open(false);
        assertEquals(View.VISIBLE, full.findViewById(R.id.zbarview).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.zbarviewNotFullScreen).getVisibility());
    }

    @Test
    public void flashButtonsSwitchTheLightAndBackCloses() {
        ZbarScanActivity screen = open(false);
        // Tapping flash-off swaps which of the two flash buttons is visible, and tapping flash-on
        // swaps them back.
        click(screen, R.id.iv_flashoff);
        assertEquals(View.GONE, screen.findViewById(R.id.iv_flashoff).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_flashon).getVisibility());
        click(screen, R.id.iv_flashon);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_flashoff).getVisibility());
        click(screen, R.id.iv_back);
        // Back finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAlbumNeedsItsPermissionsAndAPictureWithoutACodeKeepsTheScreen() throws Exception {
        ZbarScanActivity screen = open(false);
        click(screen, R.id.iv_album);
        // Without granted permissions, the album tap only asks for them, using request code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Only the permission request starts, no picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Granting the three permissions lets the next album tap open the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A blank picture decodes to nothing, so the screen stays open and shows a toast saying
        // that no QR code was found.
        ZbarScanActivity blank = pickFromAlbum(new Intent(), qrCodePng(null));
        assertFalse(blank.isFinishing());
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darknessAddsAndRemovesTheHintOnTheTipText() {
        ZbarScanActivity screen = open(false);
        ZBarView view = screen.findViewById(R.id.zbarview);
        String tip = view.getScanBoxView().getTipText();
        // Dark surroundings append the hint on a new line after the original tip; brightness again
        // restores the original tip exactly.
        screen.onCameraAmbientBrightnessChanged(true);
        assertEquals(tip + "\n环境过暗，请打开闪光灯", view.getScanBoxView().getTipText());
        screen.onCameraAmbientBrightnessChanged(false);
        assertEquals(tip, view.getScanBoxView().getTipText());
    }
}
