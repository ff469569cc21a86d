/*
 * Callers get the implementation from ARouter by this interface type, as HomeActivity does.
 */
package com.zennomex.baselibrary.communication;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.zennomex.baselibrary.bean.Application;

/**
 * Finds the menu's apps.
 */
public interface IAppsProvider extends IProvider {
    Application getApplicationByCode(String code);

    Application getApplicationById(String id);
}
