/*
 * Binds WifiBindDialogView's annotated fields and click handlers to views found in its inflated
 * layout. WifiBindDialogView.onFinishInflate calls ButterKnife.bind, which reaches bind here: each
 * required view is looked up by id, cast to the field's type and assigned, and four views get
 * click listeners that forward to the target's handler methods. The returned InnerUnbinder keeps
 * those four clickable views so that unbind can detach their listeners and null every field it
 * set. The order is bind first, then unbind once.
 */
package com.xiaomi.wifichain.wifi;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.widget.dialog.BottomButtonV6;

public class WifiBindDialogView$$ViewBinder<T extends WifiBindDialogView> implements ViewBinder<T> {
	@Override
	public Unbinder bind(Finder finder, final T target, Object source) {
		// Created before any lookup so each clickable view can be recorded on it as soon as it is
		// wired.
		InnerUnbinder<T> unbinder = createUnbinder(target);
		// The description string names the field in the failure message when the layout lacks this
		// id.
		target.bindLayout = finder.findRequiredView(source, R.id.wifi_bind_layout, "field 'bindLayout'");
		target.loadingPb = finder.castView(finder.findRequiredView(source, R.id.dialog_loading_pb, "field 'loadingPb'"), R.id.dialog_loading_pb, "field 'loadingPb'");
		target.ssidTv = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_ssid_tv, "field 'ssidTv'"), R.id.wifi_bind_ssid_tv, "field 'ssidTv'");
		target.descTv = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_desc_tv, "field 'descTv'"), R.id.wifi_bind_desc_tv, "field 'descTv'");
		target.psdLayout = finder.findRequiredView(source, R.id.wifi_bind_password_layout, "field 'psdLayout'");
		target.psdEdit = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_edit, "field 'psdEdit'"), R.id.wifi_bind_password_edit, "field 'psdEdit'");
		target.psdToggle = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_toggle, "field 'psdToggle'"), R.id.wifi_bind_password_toggle, "field 'psdToggle'");
		target.psdConfirmEdit = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_confirm_edit, "field 'psdConfirmEdit'"), R.id.wifi_bind_password_confirm_edit, "field 'psdConfirmEdit'");
		target.psdConfirmToggle = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_confirm_toggle, "field 'psdConfirmToggle'"), R.id.wifi_bind_password_confirm_toggle, "field 'psdConfirmToggle'");
		// One lookup serves both the field and the listener, and the same View is kept on the
		// unbinder so unbind can remove the listener later.
		View view = finder.findRequiredView(source, R.id.dialog_neg_btn, "field 'negBtn' and method 'onNegClick'");
		target.negBtn = finder.castView(view, R.id.dialog_neg_btn, "field 'negBtn'");
		unbinder.negView = view;
		// The debouncing listener drops a repeat tap that arrives before the previous click has
		// been handled, so onNegClick is not run twice for a double tap.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onNegClick(view);
			}
		});
		view = finder.findRequiredView(source, R.id.dialog_pos_btn, "field 'posBtn' and method 'onPosClick'");
		target.posBtn = finder.castView(view, R.id.dialog_pos_btn, "field 'posBtn'");
		unbinder.posView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onPosClick(view);
			}
		});
		target.statusLayout = finder.findRequiredView(source, R.id.speedup_bind_status_layout, "field 'statusLayout'");
		target.statusTitleTv = finder.castView(finder.findRequiredView(source, R.id.task_bind_dialog_title_tv, "field 'statusTitleTv'"), R.id.task_bind_dialog_title_tv, "field 'statusTitleTv'");
		view = finder.findRequiredView(source, R.id.task_dialog_ok_btn, "field 'statusOkTv' and method 'okClick'");
		target.statusOkTv = finder.castView(view, R.id.task_dialog_ok_btn, "field 'statusOkTv'");
		unbinder.okView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				// okClick takes no argument, so the clicked view is not passed on.
				target.okClick();
			}
		});
		target.statusDescTv = finder.castView(finder.findRequiredView(source, R.id.task_bind_dialog_desc_tv, "field 'statusDescTv'"), R.id.task_bind_dialog_desc_tv, "field 'statusDescTv'");
		view = finder.findRequiredView(source, R.id.task_dialog_help_tv, "field 'statusHelpTv' and method 'onStatusHelpClick'");
		target.statusHelpTv = finder.castView(view, R.id.task_dialog_help_tv, "field 'statusHelpTv'");
		unbinder.helpView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onStatusHelpClick();
			}
		});
		return unbinder;
	}

	/**
	 * Overridable hook for a subclass that needs an unbinder with extra fields.
	 */
	protected InnerUnbinder<T> createUnbinder(T target) {
		return new InnerUnbinder(target);
	}

	protected static class InnerUnbinder<T extends WifiBindDialogView> implements Unbinder {
		View helpView;
		View negView;
		View okView;
		View posView;
		private T target;

		protected InnerUnbinder(T target) {
			this.target = target;
		}

		@Override
		public void unbind() {
			T target = this.target;
			// The target is nulled at the end of unbind, so a second call fails here instead of
			// touching stale views.
			if (target == null) {
				throw new IllegalStateException("Bindings already cleared.");
			}
			target.bindLayout = null;
			target.negBtn = null;
			target.posBtn = null;
			target.psdLayout = null;
			target.psdEdit = null;
			target.psdToggle = null;
			target.psdConfirmEdit = null;
			target.psdConfirmToggle = null;
			target.statusLayout = null;
			target.statusTitleTv = null;
			target.statusOkTv = null;
			target.statusDescTv = null;
			target.statusHelpTv = null;
			target.loadingPb = null;
			target.ssidTv = null;
			target.descTv = null;
			// Clearing the listeners drops the anonymous listeners' hold on the target.
			this.negView.setOnClickListener(null);
			this.negView = null;
			this.posView.setOnClickListener(null);
			this.posView = null;
			this.okView.setOnClickListener(null);
			this.okView = null;
			this.helpView.setOnClickListener(null);
			this.helpView = null;
			this.target = null;
		}
	}
}
