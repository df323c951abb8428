/*
 * Binds ADDialogView's background image, close button and progress layout from a source, and sends
 * clicks on the two images to onOpenClick and onNegClick through debouncing listeners. The
 * returned unbinder holds both clickable views so it can remove their listeners before clearing
 * the target's fields. A second unbind throws.
 */
package com.xiaomi.wifichain.module.ad;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class ADDialogView$$ViewBinder<T extends ADDialogView> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // The background image is both the bgIv field and the open-click trigger, so one lookup serves
    // both and its description names each.
    View bgView = finder.findRequiredView(source, R.id.common_ad_dialog_bg_iv, "field 'bgIv' and method 'onOpenClick'");
    target.bgIv = finder.castView(bgView, R.id.common_ad_dialog_bg_iv, "field 'bgIv'");
    unbinder.bgView = bgView;
    unbinder.bgView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpenClick(v);
      }
    });
    View closeView = finder.findRequiredView(source, R.id.common_ad_dialog_close_iv, "field 'closeIv' and method 'onNegClick'");
    target.closeIv = finder.castView(closeView, R.id.common_ad_dialog_close_iv, "field 'closeIv'");
    unbinder.closeView = closeView;
    unbinder.closeView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNegClick(v);
      }
    });
    // pbLayout has no click handler, so only the target field refers to it.
    target.pbLayout = finder.findRequiredView(source, R.id.common_ad_dialog_pb, "field 'pbLayout'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ADDialogView> implements Unbinder {
    private T target;

    View bgView;

    View closeView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      bgView.setOnClickListener(null);
      closeView.setOnClickListener(null);
      target.bgIv = null;
      target.closeIv = null;
      target.pbLayout = null;
      target = null;
    }
  }
}
