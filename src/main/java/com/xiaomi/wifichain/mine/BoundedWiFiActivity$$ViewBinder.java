/*
 * Binds BoundedWiFiActivity's view fields and its bindClick handler to views found in a source,
 * and returns an unbinder that clears them later. bind looks up each required view by id, casts it
 * where the field type is narrower than View, and gives the two bindClick views debouncing click
 * listeners. The unbinder keeps those two views so it can detach their listeners.
 */
package com.xiaomi.wifichain.mine;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class BoundedWiFiActivity$$ViewBinder<T extends BoundedWiFiActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.titleBar = finder.castView(
        finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'"), R.id.title_bar, "field 'titleBar'");
    target.bindedLayout = finder.findRequiredView(source, R.id.binded_wifi_layout, "field 'bindedLayout'");
    target.noBindLayout = finder.findRequiredView(source, R.id.no_bind_wifi_layout, "field 'noBindLayout'");
    target.wifiTv = finder.castView(finder.findRequiredView(source, R.id.bounded_wifi_tv, "field 'wifiTv'"), R.id.bounded_wifi_tv, "field 'wifiTv'");
    // This view is both the mFirstMyBindWifi field and a bindClick trigger, so one lookup serves
    // both and its description names each in case the id is absent.
    View firstBindView = finder.findRequiredView(source, R.id.my_bind_wifi_first_layout, "field 'mFirstMyBindWifi' and method 'bindClick'");
    target.mFirstMyBindWifi = finder.castView(firstBindView, R.id.my_bind_wifi_first_layout, "field 'mFirstMyBindWifi'");
    unbinder.firstBindView = firstBindView;
    unbinder.firstBindView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.bindClick(v);
      }
    });
    // goto_bind_tv has no field on the target, so only the unbinder holds it, and it needs the
    // view to remove the listener.
    unbinder.gotoBindView = finder.findRequiredView(source, R.id.goto_bind_tv, "method 'bindClick'");
    unbinder.gotoBindView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.bindClick(v);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends BoundedWiFiActivity> implements Unbinder {
    private T target;

    View firstBindView;

    View gotoBindView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // target doubles as the bound flag: it is nulled last, so a second unbind throws instead of
      // touching fields already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.titleBar = null;
      target.bindedLayout = null;
      target.noBindLayout = null;
      target.wifiTv = null;
      target.mFirstMyBindWifi = null;
      firstBindView.setOnClickListener(null);
      firstBindView = null;
      gotoBindView.setOnClickListener(null);
      gotoBindView = null;
      target = null;
    }
  }
}
