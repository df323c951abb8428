/*
 * Hosts a single fragment whose class arrives in the launch intent, so any BaseFragment can be
 * opened full-screen without a dedicated activity. The start helpers put the class under
 * "fragmentClass" and can merge in a bundle. initViews relies on parseIntent having set
 * fragmentClass first. It reuses a fragment already registered under the class name, passing it
 * the extras through restoreState, or creates one by reflection with the extras as its arguments.
 * Back presses go to the fragment first.
 */
package com.xiaomi.wifichain.module.terminal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.common.util.PermissionHelper;

/**
 * 直接启动某个Fragment的Activity
 */
public class TerminalActivity extends BaseActivity {

    /**
     * Read from the intent in parseIntent, and its name also serves as the fragment tag.
     */
    private Class fragmentClass;
    private BaseFragment fragment;

    public static void start(Context context, Bundle bundle, Class fragmentClass) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.putExtra("fragmentClass", fragmentClass);
        // The bundle is merged into the same extras as "fragmentClass", so the fragment's
        // arguments also contain that key.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void start(Context context, Class fragmentClass) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.putExtra("fragmentClass", fragmentClass);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_terminal_layout;
    }

    @Override
    protected void onStateChanged(boolean b) {

    }

    @Override
    protected void initViews() {
        // Looking up by the class-name tag finds an instance the fragment manager kept across
        // recreation, so a second copy is not added.
        fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            try {
                // Reflection requires the fragment class to have an accessible no-argument
                // constructor.
                fragment = (BaseFragment) fragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (getIntent() != null && getIntent().getExtras() != null) {
                fragment.setArguments(getIntent().getExtras());
            }
            transaction.add(R.id.terminal_layout, fragment, fragmentClass.getName());
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // An existing fragment keeps its original arguments, and the current extras are
                // handed over through restoreState instead.
                fragment.restoreState(getIntent().getExtras());
            }
            transaction.show(fragment);
        }
        transaction.commit();
    }

    @Override
    protected void initData() {

    }

    /**
     * The hosted fragment asks through a PermissionHelper, which waits for the activity's answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        new PermissionHelper(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // If the fragment reports it handled back, the activity stays open; otherwise normal back
        // handling runs.
        if (fragment != null && fragment.onBackPressed()) {
            return ;
        }

        super.onBackPressed();
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        // This must run before initViews, which dereferences fragmentClass.
        fragmentClass = (Class) getIntent().getSerializableExtra("fragmentClass");
    }
}
