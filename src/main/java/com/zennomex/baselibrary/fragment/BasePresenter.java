/*
 * Keeps one view of type V, which is null until attachView sets it, and forwards error parsing of
 * response bodies and throwables to Utils.getError.
 */
package com.zennomex.baselibrary.fragment;

import com.zennomex.baselibrary.utils.Utils;

import okhttp3.ResponseBody;

/**
 * A presenter of a fragment's view.
 */
public class BasePresenter<V> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public String[] getError(ResponseBody body) {
        return Utils.getError(body);
    }

    public String[] getError(Throwable throwable) {
        return Utils.getError(throwable);
    }
}
