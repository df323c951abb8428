/*
 * Binds a task row holder's view fields by resource id and routes a debounced click on the row
 * layout to the holder's onClick. It returns an unbinder that keeps the target and the clicked
 * view. Every lookup uses findRequiredView, so a layout that lacks any of these ids makes binding
 * fail.
 */
package com.xiaomi.wifichain.block.task;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

/**
 * ButterKnife uses this binder for TaskViewHolder when ButterKnife.bind is called with a holder
 * and its item view.
 */
public class TaskListAdapter$TaskViewHolder$$ViewBinder<T extends TaskListAdapter.TaskViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // castView casts the found view to the field's declared type. The quoted field name only
        // labels any error raised for this id.
        target.taskIv = finder.castView(finder.findRequiredView(source, R.id.item_task_iv, "field 'taskIv'"), R.id.item_task_iv, "field 'taskIv'");
        target.nameTv = finder.castView(finder.findRequiredView(source, R.id.item_task_name_tv, "field 'nameTv'"), R.id.item_task_name_tv, "field 'nameTv'");
        target.descTv = finder.castView(finder.findRequiredView(source, R.id.item_task_desc_tv, "field 'descTv'"), R.id.item_task_desc_tv, "field 'descTv'");
        // readyBtnLayout and disableBtnLayout are declared as plain View, so they are assigned
        // without a cast.
        target.readyBtnLayout = finder.findRequiredView(source, R.id.item_task_ready_layout, "field 'readyBtnLayout'");
        target.readyTv = finder.castView(finder.findRequiredView(source, R.id.item_task_ready_tv, "field 'readyTv'"), R.id.item_task_ready_tv, "field 'readyTv'");
        target.readyIv = finder.castView(finder.findRequiredView(source, R.id.item_task_ready_iv, "field 'readyIv'"), R.id.item_task_ready_iv, "field 'readyIv'");
        target.finishedTv = finder.castView(finder.findRequiredView(source, R.id.item_task_finished_tv, "field 'finishedTv'"), R.id.item_task_finished_tv, "field 'finishedTv'");
        target.disableBtnLayout = finder.findRequiredView(source, R.id.item_task_disable_layout, "field 'disableBtnLayout'");
        target.disableTv = finder.castView(finder.findRequiredView(source, R.id.item_task_disable_tv, "field 'disableTv'"), R.id.item_task_disable_tv, "field 'disableTv'");
        target.disableIv = finder.castView(finder.findRequiredView(source, R.id.item_task_disable_iv, "field 'disableIv'"), R.id.item_task_disable_iv, "field 'disableIv'");
        View view;
        // The whole row layout is the click target, so a tap anywhere on the row reaches
        // TaskViewHolder.onClick.
        view = finder.findRequiredView(source, R.id.item_task_layout, "method 'onClick'");
        // The unbinder keeps the view that received the listener.
        unbinder.clickView = view;
        // ButterKnife's debouncing listener drops taps that arrive in quick succession, so one tap
        // cannot start onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        return unbinder;
    }

    /**
     * The method is protected so that a subclass of this binder can return its own unbinder.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    /**
     * Holds the bound holder and the row view that got the click listener.
     */
    protected static class InnerUnbinder<T extends TaskListAdapter.TaskViewHolder> implements Unbinder {
        private T target;
        View clickView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
        }
    }
}
