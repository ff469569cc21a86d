package com.zennomex.baselibrary.fragment;

import com.zennomex.baselibrary.bean.Organization;

/**
 * A fragment that hosts web pages of one organisation's shortcut apps.
 */
public interface IShortCutAppFragment {
    String getTenantId();

    Organization getOrganization();
}
