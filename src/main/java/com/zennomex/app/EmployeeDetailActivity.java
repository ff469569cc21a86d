/*
 * Shows one employee in a single padded TextView: first the employeeNum extra, then the name,
 * number, position, mobile and email on separate lines once the server answers getSimpleUserInfo
 * for the employeeId and userId extras. The request runs on the io scheduler and delivers its
 * result or error on the main thread, and onDestroy disposes it.
 */
package com.zennomex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.zennomex.baselibrary.net.RetrofitClient;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.im.model.SimpleUserInfo;
import com.zennomex.im.net.ApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * An employee of a tenant, as the server details them; the intent gives tenantId, employeeId,
 * employeeNum and userId.
 */
@Route(path = "/contact/employeedetail")
public class EmployeeDetailActivity extends Activity {
    private TextView detailView;
    private Disposable request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detailView = new TextView(this);
        detailView.setPadding(24, 24, 24, 24);
        setContentView(detailView);
        // The employee number is shown at once, until the request answers.
        detailView.setText(getIntent().getStringExtra("employeeNum"));
        request = RetrofitClient.getInstance().getService(ApiService.class)
                .getSimpleUserInfo(getIntent().getStringExtra("employeeId"), getIntent().getStringExtra("userId"), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, throwable -> detailView.setText(Utils.getError(throwable)[1]));
    }

    private void show(SimpleUserInfo info) {
        detailView.setText(info.getName() + "\n" + info.getEmployeeNum() + "\n" + info.getPosition()
                + "\n" + info.getMobile() + "\n" + info.getEmail());
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a late result or error from reaching the view of a destroyed activity.
        request.dispose();
        super.onDestroy();
    }
}
