/*
 * Lists problem types in a RecyclerView, one text row per item showing its wideTag. Taps are
 * forwarded with their position to an AdapterView.OnItemClickListener set by the owning activity.
 * Unlike the question list, it keeps no selection state.
 */
package com.xiaomi.wifichain.module.feedback;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;

import java.util.List;

public class TagTypeAdapter extends RecyclerView.Adapter<TagTypeAdapter.TagViewHolder> {

    private Activity activity;
    /**
     * The activity keeps this same list and refills it in place, then calls notifyDataSetChanged
     * to redraw.
     */
    private List<ThirdPartyResponse.TagTypeItemInfo> items;
    private AdapterView.OnItemClickListener itemClickListener;

    public TagTypeAdapter(Activity activity, List<ThirdPartyResponse.TagTypeItemInfo> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.feedback_tag_type_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        // The listener field is read on each bind, so setOnItemClickListener must be called before
        // rows can be tapped.
        holder.bind(this.items.get(position), position, itemClickListener);

    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tag_tv)
        TextView tagTv;

        public TagViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(ThirdPartyResponse.TagTypeItemInfo info, final int position, final AdapterView.OnItemClickListener listener) {
            // Only the wide tag text is shown; the type's nested question tags are used once the
            // row is tapped.
            tagTv.setText(info.wideTag);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // parent is passed as null and id as 0, so the activity looks up the item by
                    // position alone.
                    listener.onItemClick(null, itemView, position, 0L);
                }
            });
        }
    }
}
