package com.xiaomi.wifichain.base;

import android.content.Context;

/**
 * The base activity of the other version, kept as a thin adapter: its hooks run inside
 * BaseActivity2's flow (parseIntent, initParams and initTitleBar before initViews; initData last).
 */
public abstract class BaseActivity extends BaseActivity2 {
    protected Context context = this;

    @Override
    protected void preInit() {
        parseIntent();
        initParams();
        initTitleBar();
    }

    protected void parseIntent() {
    }

    protected void initParams() {
    }

    protected void initTitleBar() {
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData(boolean isFirst) {
        initData();
    }

    protected void initData() {
    }

    protected void onStateChanged(boolean state) {
    }

    protected boolean hasTitleBar() {
        return true;
    }

    public void showLoadingDialog(CharSequence message) {
        showProgressDialog(message);
    }

    public void showProgress() {
        showProgressDialog(null);
    }

    public void dismissProgress() {
        dismissProgressDialog();
    }
}
