/*
 * Base for activities that supply their layout, an optional status-bar view and a bind step
 * through abstract methods. onCreate runs these in a fixed order: set the content view, size the
 * status-bar view, bind views with ButterKnife, then call onBindView, so subclasses see bound
 * views in onBindView. onDestroy undoes the binding, and small helpers show a toast, check or
 * request permissions and finish on back.
 */
package com.zennomex.baselibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.zennomex.baselibrary.utils.PermissionCheckUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Sets the layout, sizes the status bar view, binds the views, then calls onBindView.
 */
public abstract class BaseActivity extends FragmentActivity {

    private Unbinder unbinder;

    /**
     * The id of the view that stands in for the status bar, or 0 for none.
     */
    protected abstract int setStatusBarView();

    /**
     * A layout id or a View.
     */
    protected abstract Object setLayout();

    protected abstract void onBindView(Bundle savedInstanceState);

    protected abstract BasePresenter createPresenter();

    protected abstract IBaseActivity createView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value that is not an Integer is cast to View.
        Object layout = setLayout();
        if (layout instanceof Integer) {
            setContentView((Integer) layout);
        } else {
            setContentView((View) layout);
        }
        // setStatusBarView is called a second time for the lookup, so it has to return the same id
        // on each call.
        View statusBar = setStatusBarView() == 0 ? null : findViewById(setStatusBarView());
        if (statusBar != null) {
            // The height is the platform's status_bar_height dimension; if it is not found the id
            // is 0 and the view gets height 0.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            ViewGroup.LayoutParams params = statusBar.getLayoutParams();
            params.height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
            statusBar.setLayoutParams(params);
        }
        // Binding comes after setContentView, because ButterKnife looks the views up in the layout
        // that has been set.
        unbinder = ButterKnife.bind(this);
        onBindView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // unbinder is still null if onCreate ended before binding.
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }

    public void Toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public boolean hasPermissions(String... permissions) {
        return PermissionCheckUtil.hasPermissions(this, permissions);
    }

    public void requestPermissions(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    public void onBackPressedSupport() {
        finish();
    }
}
