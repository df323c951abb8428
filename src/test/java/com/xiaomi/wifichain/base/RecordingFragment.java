package com.xiaomi.wifichain.base;

import com.xiaomi.wifichain.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A test-only screen part: records onActivate/onDeactivate, so the base fragment's visibility
 * tracking can be watched inside the app's TerminalActivity.
 */
public class RecordingFragment extends BaseFragment {
    public final List<String> events = new ArrayList<>();
    public boolean handlesBack;

    @Override
    protected int getLayoutId() {
        return R.layout.task_list_footer_layout;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void onActivate() {
        super.onActivate();
        events.add("activate");
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        events.add("deactivate");
    }

    @Override
    public boolean onBackPressed() {
        return handlesBack;
    }
}
