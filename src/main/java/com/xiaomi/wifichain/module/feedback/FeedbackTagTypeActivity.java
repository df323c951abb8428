/*
 * Loads the list of problem types, shows them, and on a tap opens FeedbackTagQuestionActivity with
 * that type's question tags. initData fetches the types on an IO thread and fills typeList on the
 * main thread. A failed fetch, an error response or an empty response closes the screen. When the
 * question screen returns OK, onActivityResult adds the chosen type's wideTagId and wideTag to the
 * returned intent. It then passes that intent on as this screen's own result, so the caller gets
 * all four extras.
 */
package com.xiaomi.wifichain.module.feedback;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import butterknife.BindView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.api.service.LogTagService;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FeedbackTagTypeActivity extends BaseActivity {

    @BindView(R.id.title_bar)
    TitleBar titleBar;
    @BindView(R.id.tag_recyclerView)
    RecyclerView recyclerView;

    private TagTypeAdapter typeAdapter;
    /**
     * Starts empty so the adapter can be built in initViews before any data arrives; later loads
     * fill this same instance.
     */
    private List<ThirdPartyResponse.TagTypeItemInfo> typeList = new ArrayList<>();

    /**
     * Saved when a row is tapped so onActivityResult can add its wide-tag fields to the child's
     * result.
     */
    private ThirdPartyResponse.TagTypeItemInfo selectedType;

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_tag_type_activity;
    }

    @Override
    protected void onStateChanged(boolean state) {

    }

    @Override
    protected void initViews() {
        titleBar.setTitle("问题类型").apply();

        typeAdapter = new TagTypeAdapter(this, typeList);
        typeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedType = typeList.get(position);
                Intent intent = new Intent(context, FeedbackTagQuestionActivity.class);
                // The type's question tags go to the next screen under "tags", which
                // FeedbackTagQuestionActivity.initParams reads.
                intent.putParcelableArrayListExtra("tags", selectedType.tags);
                // The chosen question comes back in onActivityResult
                startActivityForResult(intent, 3132);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(typeAdapter);
    }

    @Override
    protected void initData() {
        showLoading();
        // The request runs on an IO thread; results are delivered on the main thread, where they
        // update views and the adapter.
        ApiManager.getServiceFactory().createService(LogTagService.class, null)
                .getUserTags("https://log.service.example/get/usertags", "230")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ThirdPartyResponse.LogTagResponse>() {
                    @Override
                    public void call(ThirdPartyResponse.LogTagResponse logTagResponse) {
                        AppLogger.debug("getLogTagTypeInfos code = " + logTagResponse.code);
                        FeedbackTagTypeActivity.this.hideLoading();
                        // Any of a non-zero code, null data or an empty list counts as failure.
                        // The toast shows the code and msg, and the screen closes.
                        if (logTagResponse.code != 0 || logTagResponse.data == null || logTagResponse.data.list.size() <= 0) {
                            ToastUtil.show(logTagResponse.code + " : " + logTagResponse.msg);
                            finish();
                        } else {
                            // typeList is cleared and refilled rather than replaced, because the
                            // adapter holds a reference to this exact list.
                            typeList.clear();
                            typeList.addAll(logTagResponse.data.list);
                            typeAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLogger.debug("getLogTagTypeInfos throwable : " + throwable.getMessage());
                        // Hiding the loader, showing the retry toast and finishing are all done
                        // through runOnUiThread because they touch the UI.
                        FeedbackTagTypeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FeedbackTagTypeActivity.this.hideLoading();
                                ToastUtil.showRes(R.string.common_refreshing_retry);
                                FeedbackTagTypeActivity.this.finish();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 3132 is forwarded. If the user backs out of the question
        // screen, this screen stays open for another choice.
        if (requestCode == 3132 && resultCode == Activity.RESULT_OK) {
            // The extras are added to the child's own result intent, so childTagId and childTag
            // travel alongside wideTagId and wideTag.
            data.putExtra("wideTagId", selectedType.wideTagId);
            data.putExtra("wideTag", selectedType.wideTag);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

}
