/*
 * Feeds the guide pager one page per drawable in guideImages. It inflates a fresh layout for each
 * position and removes it when the pager discards it. getCount sets the page count that the
 * activity uses both for its indicator and for its last-page test.
 */
package com.xiaomi.wifichain.module.newfeature;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.wifichain.R;

public class NewFeaturePagerAdapter extends PagerAdapter {

    private Activity activity;

    /**
     * guideImages 引导页面图片
     */
    private Integer[] guideImages = {
            R.drawable.new_feature_1,
            R.drawable.new_feature_2,
            R.drawable.new_feature_3
    };

    public NewFeaturePagerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        viewGroup.removeView((View) object);
    }

    @Override
    public int getCount() {
        return guideImages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_new_feature_1_layout, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.new_feature_iv);
        // The modulo keeps the index inside the array even for a position at or past getCount. For
        // positions 0 to 2 it is the position itself.
        imageView.setImageResource(guideImages[position % guideImages.length]);
        viewGroup.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
