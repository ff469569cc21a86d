/*
 * Builds the home screen in code from assets/home_pages.json: a header with the current
 * organisation's name, a fragment container, and a tab bar with one tab per page entry. Each tab's
 * WebViewFragment is created on its first selection and afterwards hidden or shown, so pages keep
 * their state across switches. RxBus events switch to the "im" tab or raise the "message" badge,
 * and intents pick a tab by pageCode and may open a pushed app. Choosing an organisation updates
 * Hippius's "current_organization" and notifies tenant listeners, and activity and permission
 * results go to the visible fragment.
 */
package com.zennomex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.baselibrary.R;
import com.zennomex.baselibrary.activity.IBaseHomeActivity;
import com.zennomex.baselibrary.bean.Application;
import com.zennomex.baselibrary.bean.Organization;
import com.zennomex.baselibrary.communication.IAppsProvider;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.rxbus.IMTabEvent;
import com.zennomex.baselibrary.rxbus.RxBus;
import com.zennomex.pushlibrary.NotificationMessage;
import com.zennomex.webview.WebActivity;
import com.zennomex.webview.WebViewFragment;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: one tab per page of assets/home_pages.json, each a web page, under the current
 * organisation, which a tap on it switches.
 */
@Route(path = "/home/homeactivity")
public class HomeActivity extends FragmentActivity implements IBaseHomeActivity {
    /**
     * Listeners told of an organisation switch; switchOrganization iterates a copy of this list.
     */
    private final List<OnTenantChangeListener> tenantChangeListeners = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Page entries, each read through its "name", "pageCode" and "url" keys; an entry's index is
     * also its index in fragments, badges and the children of tabBar.
     */
    private JSONArray pages;
    /**
     * Indexed like pages; an entry stays null until its tab is first selected.
     */
    private WebViewFragment[] fragments;
    private TextView[] badges;
    /**
     * -1 means no tab is shown yet; selectTab sets it.
     */
    private int currentTab = -1;
    private LinearLayout tabBar;
    private TextView organizationView;
    /**
     * Generated id, so the fragment transactions can address the container view.
     */
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open("home_pages.json")) {
            pages = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // A missing or malformed page list makes the activity fail at once rather than show an
            // empty tab bar.
            throw new IllegalStateException("assets/home_pages.json", e);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        organizationView = new TextView(this);
        organizationView.setPadding(24, 24, 24, 24);
        organizationView.setOnClickListener(v -> chooseOrganization());
        root.addView(organizationView);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        // Zero height with weight 1 gives the container all the height left between the header and
        // the tab bar.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = new LinearLayout(this);
        fragments = new WebViewFragment[pages.length()];
        badges = new TextView[pages.length()];
        for (int i = 0; i < pages.length(); i++) {
            tabBar.addView(createTab(i), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabBar);
        setContentView(root);
        showOrganization();

        // selectTab sets currentTab before returning, so fragments[currentTab] is already the im
        // fragment when the event's URL is loaded.
        disposables.add(RxBus.get().toObservable(IMTabEvent.class).subscribe(event -> {
            selectTab(indexOf("im"));
            fragments[currentTab].loadUrl(event.getUrl());
        }));
        disposables.add(RxBus.get().toObservable(NotificationMessage.class).subscribe(message -> {
            int index = indexOf("message");
            // A badge's text is empty when its count is zero, so the "0" prefix makes parseInt
            // read "" as 0 and "3" as "03", which is 3; the new count is that plus one.
            setBadgeViewCount(index, Integer.parseInt("0" + badges[index].getText()) + 1);
        }));
        // The launching intent goes through the same path as later ones, which also selects a
        // first tab.
        openFromIntent(getIntent());
    }

    /**
     * Builds a tab as its name label over a red badge that stays hidden until setBadgeViewCount
     * gives it a positive count, and records the badge in badges[index].
     */
    private View createTab(int index) {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(8, 16, 8, 16);
        TextView name = new TextView(this);
        name.setText(pages.optJSONObject(index).optString("name"));
        tab.addView(name);
        TextView badge = new TextView(this);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.RED);
        badge.setVisibility(View.GONE);
        tab.addView(badge);
        badges[index] = badge;
        // Each click listener captures its own index, so a tap selects that tab.
        tab.setOnClickListener(v -> selectTab(index));
        return tab;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent.
        setIntent(intent);
        openFromIntent(intent);
    }

    /**
     * Shows the tab of the intent's pageCode, then opens what a push asked for in "need_open_app".
     */
    private void openFromIntent(Intent intent) {
        // A missing or unknown pageCode gives -1, and then the current tab stays; on the first
        // call currentTab is -1, so Math.max(-1, 0) picks tab 0.
        int index = indexOf(intent.getStringExtra("pageCode"));
        selectTab(index < 0 ? Math.max(currentTab, 0) : index);
        JSONObject needOpenApp = (JSONObject) Hippius.getConfig("need_open_app");
        if (needOpenApp == null) {
            return;
        }
        // The key is cleared before it is acted on, so a pushed request is handled once even if
        // another intent arrives.
        Hippius.putConfig("need_open_app", null);
        // toIM selects the "im" tab and skips the app lookup.
        if (needOpenApp.optBoolean("toIM")) {
            selectTab(indexOf("im"));
            return;
        }
        // The provider comes from ARouter by interface type; an unknown menuId gives null, and
        // nothing is opened.
        Application application = ARouter.getInstance().navigation(IAppsProvider.class)
                .getApplicationById(needOpenApp.optString("menuId"));
        if (application != null) {
            startActivity(WebActivity.newIntent(this, application, null, needOpenApp.optString("pushExtra")));
        }
    }

    /**
     * Linear search that returns the first entry whose pageCode equals the argument, or -1; a null
     * pageCode never equals a string, so it also gives -1.
     */
    private int indexOf(String pageCode) {
        for (int i = 0; i < pages.length(); i++) {
            if (pages.optJSONObject(i).optString("pageCode").equals(pageCode)) {
                return i;
            }
        }
        return -1;
    }

    private void selectTab(int index) {
        // Reselecting the shown tab does nothing, which also keeps an existing fragment from being
        // added twice.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            // The previous fragment is hidden, not removed, so its web page stays loaded.
            transaction.hide(fragments[currentTab]);
            tabBar.getChildAt(currentTab).setBackgroundColor(Color.TRANSPARENT);
        }
        if (fragments[index] == null) {
            JSONObject page = pages.optJSONObject(index);
            fragments[index] = WebViewFragment.newInstance(page.optString("url"), page.optString("pageCode"),
                    page.optString("name"), null);
            transaction.add(containerId, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        // commitNow applies the change before returning, so the fragment is attached when a caller
        // uses it right after, as the IM event handler does.
        transaction.commitNow();
        tabBar.getChildAt(index).setBackgroundColor(Color.LTGRAY);
        currentTab = index;
    }

    /**
     * Returns the fragment of the shown tab; openFromIntent in onCreate selects one.
     */
    public WebViewFragment getCurrentFragment() {
        return fragments[currentTab];
    }

    private void showOrganization() {
        Organization organization = (Organization) Hippius.getConfig("current_organization");
        organizationView.setText(organization == null ? "" : organization.getCorpName());
    }

    @SuppressWarnings("unchecked")
    private void chooseOrganization() {
        // The names array follows the list's order, so the dialog's which index maps straight back
        // to the same organisation.
        List<Organization> organizations = (List<Organization>) Hippius.getConfig("organizations");
        String[] names = new String[organizations.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = organizations.get(i).getCorpName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.base_select_organization)
                .setItems(names, (dialog, which) -> switchOrganization(organizations.get(which)))
                .show();
    }

    private void switchOrganization(Organization organization) {
        Hippius.putConfig("current_organization", organization);
        showOrganization();
        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without disturbing the loop.
        for (OnTenantChangeListener listener : new ArrayList<>(tenantChangeListeners)) {
            listener.onTenantChange(organization.getOrganizationId(), organization.getCorpName());
        }
    }

    @Override
    public void setTabBarVisible(boolean visible) {
        tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBadgeViewCount(String pageCode, int count) {
        setBadgeViewCount(indexOf(pageCode), count);
    }

    @Override
    public void setBadgeViewCount(int index, int count) {
        // An out-of-range index, including -1 from an unknown pageCode, is ignored.
        if (index < 0 || index >= badges.length) {
            return;
        }
        // A count of zero or less clears the text and hides the badge; the notification handler's
        // "0" prefix depends on this empty text.
        badges[index].setText(count > 0 ? String.valueOf(count) : "");
        badges[index].setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void addTenantChangeListener(OnTenantChangeListener listener) {
        tenantChangeListeners.add(listener);
    }

    @Override
    public void removeTenantChangeListener(OnTenantChangeListener listener) {
        tenantChangeListeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the fragment of the visible tab.
        getCurrentFragment().onPluginActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getCurrentFragment().onPluginRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes both RxBus subscriptions, so events no longer reach this activity.
        disposables.clear();
        super.onDestroy();
    }
}
