/*
 * Marker type returned by BaseActivity.createPresenter; it declares no members.
 */
package com.zennomex.baselibrary.activity;

public interface BasePresenter {
}
