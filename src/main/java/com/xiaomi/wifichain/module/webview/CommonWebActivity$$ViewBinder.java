/*
 * Binds the title bar, content layout and WebView fields of CommonWebActivity from its layout, and
 * clears them again on unbind. bind looks up each id with findRequiredView, casts the view to the
 * field's type and returns an unbinder that holds the target. unbind nulls the fields and then the
 * stored target.
 */
package com.xiaomi.wifichain.module.webview;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class CommonWebActivity$$ViewBinder<T extends CommonWebActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails, quoting the field description, when the id is absent from the
    // inflated layout.
    view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
    view = finder.findRequiredView(source, R.id.webview_content_layout, "field 'contentLayout'");
    target.contentLayout = finder.castView(view, R.id.webview_content_layout, "field 'contentLayout'");
    view = finder.findRequiredView(source, R.id.common_web_view, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.common_web_view, "field 'mWebView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends CommonWebActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // The target is nulled at the end of the first unbind, so a second call is rejected here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mTitleBar = null;
      target.contentLayout = null;
      target.mWebView = null;

      target = null;
    }
  }
}
