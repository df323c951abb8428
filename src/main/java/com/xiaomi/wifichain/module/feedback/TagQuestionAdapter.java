/*
 * Lists question tags in a RecyclerView, one row per item, showing the tag text and a check mark
 * when isSelected is set. Row taps are passed to an AdapterView.OnItemClickListener supplied by
 * the owning activity. The adapter does not change the selection itself; the listener updates the
 * items and calls notifyDataSetChanged.
 */
package com.xiaomi.wifichain.module.feedback;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;

import java.util.List;

public class TagQuestionAdapter extends RecyclerView.Adapter<TagQuestionAdapter.TagViewHolder> {

    private Activity activity;
    /**
     * This reference is shared with the caller; any changes the caller makes show up on the next
     * refresh.
     */
    private List<ThirdPartyResponse.TagQuestionItemInfo> items;
    private AdapterView.OnItemClickListener itemClickListener;

    public TagQuestionAdapter(Activity activity, List<ThirdPartyResponse.TagQuestionItemInfo> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // items must be non-null; a null list here throws when the RecyclerView asks for the
        // count.
        return this.items.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.feedback_tag_question_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        // The listener is passed in on every bind, so it must be set before the user can tap a
        // row.
        holder.bind(this.items.get(position), position, itemClickListener);

    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, so there is a single view type.
        return 0;
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tag_tv)
        TextView tagTv;
        @BindView(R.id.tag_iv)
        ImageView tagIv;

        public TagViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final ThirdPartyResponse.TagQuestionItemInfo info, final int position, final AdapterView.OnItemClickListener listener) {
            // The listener is replaced on each bind so a recycled row reports the position it now
            // shows, not the one it had before.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No AdapterView exists here, so parent is null and id is always 0; listeners
                    // should use only position.
                    listener.onItemClick(null, itemView, position, 0L);
                }
            });
            tagTv.setText(info.tagContent);
            // GONE rather than INVISIBLE, so unselected rows give the check-mark space to the
            // text.
            tagIv.setVisibility(info.isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
