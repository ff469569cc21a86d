package com.zennomex.baselibrary.activity;

/**
 * The home screen: a tab bar of web pages and the current organisation.
 */
public interface IBaseHomeActivity {
    void setTabBarVisible(boolean visible);

    void setBadgeViewCount(String pageCode, int count);

    void setBadgeViewCount(int index, int count);

    void addTenantChangeListener(OnTenantChangeListener listener);

    void removeTenantChangeListener(OnTenantChangeListener listener);

    interface OnTenantChangeListener {
        void onTenantChange(String tenantId, String tenantName);
    }
}
