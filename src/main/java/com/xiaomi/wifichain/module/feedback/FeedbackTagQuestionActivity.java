/*
 * Shows the question tags passed in by the previous screen and lets the user tick exactly one. On
 * confirm, it returns that tag's id and text to the caller as a result. initParams reads the
 * "tags" list from the launching intent. initViews wraps that same list in a TagQuestionAdapter,
 * whose click callback moves the tick and records the choice. onOkClick refuses to finish until a
 * tag has been picked.
 */
package com.xiaomi.wifichain.module.feedback;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

import java.util.ArrayList;

public class FeedbackTagQuestionActivity extends BaseActivity {

    @BindView(R.id.title_bar)
    TitleBar titleBar;
    @BindView(R.id.tag_recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.ok_tv)
    TextView okTv;

    private TagQuestionAdapter tagAdapter;
    /**
     * The adapter holds this same list instance, so changing the isSelected flags on its items is
     * what the adapter draws.
     */
    private ArrayList<ThirdPartyResponse.TagQuestionItemInfo> tagList;

    /**
     * Both stay null until a row is tapped; onOkClick uses selectedTag to tell whether anything
     * was chosen.
     */
    private String selectedTagId;
    private String selectedTag;

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_tag_question_activity;
    }

    @Override
    protected void onStateChanged(boolean state) {

    }

    @Override
    protected void initViews() {
        titleBar.setTitle("选择问题").apply();

        // tagList must already hold the intent's list here, because the adapter calls size() on it
        // when the list is laid out.
        tagAdapter = new TagQuestionAdapter(this, tagList);
        tagAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThirdPartyResponse.TagQuestionItemInfo selectedTagInfo = tagList.get(position);
                // Clearing every flag before setting one keeps the selection single. For example,
                // tapping row 2 after row 0 leaves only row 2 ticked.
                for (ThirdPartyResponse.TagQuestionItemInfo info : tagList) {
                    info.isSelected = false;
                }
                selectedTagInfo.isSelected = true;
                // The id is sent back as a String; FeedbackTagTypeActivity copies it unchanged
                // into its own result.
                selectedTagId = String.valueOf(selectedTagInfo.tagId);
                selectedTag = tagList.get(position).tagContent;
                // The whole list is refreshed so the row that lost its tick is redrawn as well as
                // the new one.
                tagAdapter.notifyDataSetChanged();
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(tagAdapter);
    }

    @Override
    protected void initParams() {
        super.initParams();
        tagList = getIntent().getParcelableArrayListExtra("tags");
    }

    @Override
    protected void initData() {

    }

    @OnClick(R.id.ok_tv)
    public void onOkClick() {
        // With no row tapped, selectedTag is null, so the screen shows a toast and stays open.
        if (TextUtils.isEmpty(selectedTag)) {
            Toast.makeText(getContext(), "请选择问题", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        // These two extras make up the whole result; the type screen adds the wide-tag extras to
        // this intent before passing it on.
        intent.putExtra("childTagId", selectedTagId);
        intent.putExtra("childTag", selectedTag);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
