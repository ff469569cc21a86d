/*
 * Hosts one web application in a vertical layout: a title bar with a back button and the menu
 * name, above a container that fills the rest of the screen and holds a WebViewFragment. newIntent
 * packs the application's url, id, name, JSON args, push and banner-splash extras, and the current
 * organisation into the intent. onCreate passes the url, id, name and args on to the fragment,
 * while the getters read the other extras back from the intent. Activity and permission results
 * are handed on to the fragment for its plug-ins.
 */
package com.zennomex.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zennomex.baselibrary.bean.Application;
import com.zennomex.baselibrary.bean.Organization;
import com.zennomex.baselibrary.config.Hippius;

import org.json.JSONObject;

/**
 * One app's web page under a title bar; the intent gives the app and the organisation it runs in.
 */
public class WebActivity extends FragmentActivity {
    private static final String EXTRA_PUSH = "pushExtra";
    private static final String EXTRA_BANNER_SPLASH = "bannerSplashExtra";
    private static final String EXTRA_TENANT_ID = "tenantId";
    private static final String EXTRA_ORGANIZATION = "organization";

    private TextView titleView;
    private WebViewFragment fragment;

    /**
     * Opens application in the organisation that is current now.
     */
    public static Intent newIntent(Context context, Application application, JSONObject args, String pushExtra) {
        // The organisation is read when the intent is built, so the opened page keeps that
        // organisation even if the current one changes later. When it is null, both the tenant id
        // and the organisation extras are null.
        Organization organization = (Organization) Hippius.getConfig("current_organization");
        // Args travel as a JSON string, or as null when none were given; the fragment and
        // getArgsExtras read back this same string.
        return new Intent(context, WebActivity.class)
                .putExtra(WebViewFragment.ARG_URL, application.getUrl())
                .putExtra(WebViewFragment.ARG_MENU_ID, application.getId())
                .putExtra(WebViewFragment.ARG_MENU_NAME, application.getName())
                .putExtra(WebViewFragment.ARG_ARGS, args == null ? null : args.toString())
                .putExtra(EXTRA_PUSH, pushExtra)
                .putExtra(EXTRA_BANNER_SPLASH, application.getBannerSplashExtra())
                .putExtra(EXTRA_TENANT_ID, organization == null ? null : organization.getOrganizationId())
                .putExtra(EXTRA_ORGANIZATION, organization);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleBar = new LinearLayout(this);
        Button back = new Button(this);
        // The back button just finishes the activity, which closes the page.
        back.setText("返回");
        back.setOnClickListener(v -> finish());
        titleBar.addView(back);
        titleView = new TextView(this);
        // The title starts as the menu name; setNativeTitle replaces it when the page asks.
        titleView.setText(getIntent().getStringExtra(WebViewFragment.ARG_MENU_NAME));
        titleBar.addView(titleView);
        root.addView(titleBar);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction needs a container id; generateViewId supplies one, so no layout
        // resource is needed.
        container.setId(View.generateViewId());
        // A height of 0 with weight 1 makes the container take all the vertical space left under
        // the title bar.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        Intent intent = getIntent();
        fragment = WebViewFragment.newInstance(intent.getStringExtra(WebViewFragment.ARG_URL),
                intent.getStringExtra(WebViewFragment.ARG_MENU_ID), intent.getStringExtra(WebViewFragment.ARG_MENU_NAME),
                intent.getStringExtra(WebViewFragment.ARG_ARGS));
        // commitNow performs the add immediately instead of scheduling it for later.
        getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
    }

    public WebViewFragment getWebViewFragment() {
        return fragment;
    }

    public void setNativeTitle(String title) {
        // Reached through WebViewFragment.setNativeTitle when the page changes the native title.
        titleView.setText(title);
    }

    public String getTenantId() {
        return getIntent().getStringExtra(EXTRA_TENANT_ID);
    }

    public Organization getOrganization() {
        // Reads back the organisation that newIntent stored; it is null if there was no current
        // organisation at that time.
        return (Organization) getIntent().getSerializableExtra(EXTRA_ORGANIZATION);
    }

    public String getPushExtras() {
        return getIntent().getStringExtra(EXTRA_PUSH);
    }

    public String getArgsExtras() {
        return getIntent().getStringExtra(WebViewFragment.ARG_ARGS);
    }

    public String getBannerSplashExtras() {
        return getIntent().getStringExtra(EXTRA_BANNER_SPLASH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After super has done its own dispatch, every result is also offered to the plug-in the
        // page called last, whatever its request code.
        fragment.onPluginActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results follow the same path, to the plug-in the page called last.
        fragment.onPluginRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
