/*
 * Binds NewFeatureActivity's view fields to the views in its layout and sends taps on the guide
 * text to onOpenClick. It returns an unbinder that undoes both. bind looks up each view by id
 * through the Finder with findRequiredView, so each id must be present in the layout. The unbinder
 * holds the target and the clicked view until unbind clears them, and a second unbind throws.
 */
package com.xiaomi.wifichain.module.newfeature;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class NewFeatureActivity$$ViewBinder<T extends NewFeatureActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
      InnerUnbinder<T> unbinder = createUnbinder(target);
      target.mViewPager = finder.castView(finder.findRequiredView(source, R.id.guide_view_pager, "field 'mViewPager'"), R.id.guide_view_pager, "field 'mViewPager'");
      target.mPagerPoint = finder.castView(finder.findRequiredView(source, R.id.guide_point, "field 'mPagerPoint'"), R.id.guide_point, "field 'mPagerPoint'");
      // One lookup serves both the field and the click handler, and the same view is kept as
      // clickView so unbind can remove its listener.
      View view = finder.findRequiredView(source, R.id.guide_tv, "field 'guideTv' and method 'onOpenClick'");
      target.guideTv = finder.castView(view, R.id.guide_tv, "field 'guideTv'");
      unbinder.clickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
              target.onOpenClick();
          }
      });
      return unbinder;
  }
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }
  protected static class InnerUnbinder<T extends NewFeatureActivity> implements Unbinder {
    private T target;

    View clickView;

      protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // unbind sets target to null as its last step, so this check is what stops a second unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mViewPager = null;
      target.mPagerPoint = null;
      target.guideTv = null;
      clickView.setOnClickListener(null);
      clickView = null;
      target = null;
    }

  }
}
