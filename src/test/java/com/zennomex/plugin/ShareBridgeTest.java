/*
 * Checks ShareBridge's "share" action. With title, summary, redirect link and image given, the
 * action opens a list dialog of five targets instead of answering at once. Each pick then decides
 * which intent, if any, is started from home. A missing key is answered as an error, and no dialog
 * is shown.
 */
package com.zennomex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zennomex.app.HomeActivity;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest extends AppTestSupport {

    @Test
    public void shareOpensThePanelAndEmailCarriesTheLink() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        call(home.getCurrentFragment(), "ShareBridge", "share", "{\"title\":\"季度报告\",\"summary\":\"请查阅\","
                + "\"redirectUrl\":\"https://example.com/report\",\"image\":\"https://example.com/r.png\"}");
        // The panel is the most recent AlertDialog the shadow recorded; the share call shows it
        // synchronously.
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"微信", "微信朋友圈", "微信收藏", "短信", "邮件"}, shadowOf(panel).getItems());

        // In this run the first item, WeChat, starts no activity at all, as the assertion on the
        // next line shows.
        shadowOf(panel).clickOnItem(0);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Items are addressed by index in the order asserted above: 4 is email and 3 is SMS.
        shadowOf(panel).clickOnItem(4);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // "mailto:" has no address, so the recipient is left to the user.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("季度报告", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/report"));
        shadowOf(panel).clickOnItem(3);
        // The SMS intent carries its text in the "sms_body" extra, and the link is appended to
        // that text.
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("sms_body").contains("https://example.com/report"));
    }

    @Test
    public void aMissingKeyIsWrongArgumentsAndOpensNothing() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebViewFragment page = home.getCurrentFragment();
        // These arguments omit "summary". The action answers at once with the error "wrong
        // arguments".
        assertEquals("wrong arguments", answer(call(page, "ShareBridge", "share",
                "{\"title\":\"季度报告\",\"redirectUrl\":\"https://example.com/report\",\"image\":\"\"}"), false));
        // No dialog is recorded, so the arguments are checked before the panel is built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
