/*
 * Builds the app's dialogs in code instead of from a layout. The Builder stores resource ids and
 * listeners, and create() stacks a vertical LinearLayout in a fixed order: title, message, custom
 * view, list, then a button row. A resource id of 0 means a part was not set, so that part is left
 * out. Each button runs its listener and then dismisses the dialog. A list tap runs the item
 * listener and leaves the dialog open. The window gets the chosen background color and 85% of the
 * screen width.
 */
package com.xiaomi.wifichain.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.util.DensityUtil;

/**
 * The app's dialog: an optional title, message, custom view or single-choice list, and up to two
 * buttons, built by {@link Builder}.
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context);
    }

    /**
     * Passes straight to setCanceledOnTouchOutside, so a true value lets a tap outside the window
     * cancel the dialog.
     */
    public void setCancelOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    /**
     * Every setter stores a value and returns the builder. Nothing is built until create() or
     * show(), so the setters can be called in any order.
     */
    public static class Builder {
        private final Context context;
        private int titleRes;
        private int messageRes;
        private int messageGravity = Gravity.START;
        private View contentView;
        private int positiveRes;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeRes;
        private DialogInterface.OnClickListener negativeListener;
        private int itemsRes;
        private int checkedItem;
        private DialogInterface.OnClickListener itemListener;
        /**
         * White unless setBackgroundColorRes replaces it. The value is a color resource id, not a
         * color.
         */
        private int backgroundColorRes = R.color.white;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public Builder setMessageGravity(int gravity) {
            this.messageGravity = gravity;
            return this;
        }

        public Builder setView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveRes = textRes;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeRes = textRes;
            this.negativeListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(int itemsRes, int checkedItem, DialogInterface.OnClickListener listener) {
            this.itemsRes = itemsRes;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        public Builder setBackgroundColorRes(int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        public CommonDialog create() {
            final CommonDialog dialog = new CommonDialog(context);
            // The dialog has no platform title bar, so any title comes from the text view added
            // below. A window feature must be requested before setContentView, which is why this
            // call comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The same 16 dp padding is shared by the text views and the buttons.
            int padding = DensityUtil.dp2px(context, 16f);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Views are added in the order of these checks, so the title always sits above the
            // message, and so on down to the buttons.
            if (titleRes != 0) {
                TextView title = text(root, titleRes, padding);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                title.setGravity(Gravity.CENTER);
            }
            if (messageRes != 0) {
                text(root, messageRes, padding).setGravity(messageGravity);
            }
            if (contentView != null) {
                // A view can have only one parent, and addView throws if it already has one.
                // Detaching the view first lets the same content view be used in a second dialog.
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                root.addView(contentView);
            }
            if (itemsRes != 0) {
                ListView list = new ListView(context);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // The platform single-choice row layout shows a radio mark for each string in the
                // array resource.
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice,
                        context.getResources().getStringArray(itemsRes)));
                // Marks the preselected row. With CHOICE_MODE_SINGLE, a later tap moves the mark.
                list.setItemChecked(checkedItem, true);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The click reports the row position, using the same listener type as the
                        // buttons. It does not dismiss the dialog.
                        itemListener.onClick(dialog, position);
                    }
                });
                root.addView(list);
            }
            // The button row is added only when at least one button text was set.
            if (positiveRes != 0 || negativeRes != 0) {
                LinearLayout buttons = new LinearLayout(context);
                root.addView(buttons);
                // The negative button is added first, so it sits on the left and the positive one
                // sits on the right.
                button(dialog, buttons, negativeRes, negativeListener, DialogInterface.BUTTON_NEGATIVE, padding);
                button(dialog, buttons, positiveRes, positiveListener, DialogInterface.BUTTON_POSITIVE, padding);
            }
            dialog.setContentView(root);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(backgroundColorRes)));
            // A 1080 px wide screen gives 1080 * 85 / 100 = 918 px. The height wraps the content.
            dialog.getWindow().setLayout(DensityUtil.getScreenWidth(context) * 85 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        /**
         * Builds the dialog, shows it, and returns it so the caller can dismiss it later.
         */
        public CommonDialog show() {
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * The padding covers the top and the sides but not the bottom, so stacked texts get one
         * gap between them rather than two.
         */
        private TextView text(LinearLayout root, int textRes, int padding) {
            TextView view = new TextView(context);
            view.setText(textRes);
            view.setPadding(padding, padding, padding, 0);
            view.setTextColor(context.getResources().getColor(R.color.common_textcolor_1));
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }

        /**
         * A button calls its listener (if any) and then dismisses the dialog.
         */
        private void button(final CommonDialog dialog, LinearLayout buttons, int textRes,
                            final DialogInterface.OnClickListener listener, final int which, int padding) {
            // An unset button (resource 0) adds nothing. A dialog with only a positive button
            // therefore gives that button the whole row.
            if (textRes == 0) {
                return;
            }
            TextView view = new TextView(context);
            view.setText(textRes);
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            // The positive button uses common_textcolor_4 and the negative one uses
            // common_textcolor_2.
            view.setTextColor(context.getResources().getColor(which == DialogInterface.BUTTON_POSITIVE
                    ? R.color.common_textcolor_4 : R.color.common_textcolor_2));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // The dialog is dismissed after the listener runs, even when no listener was
                    // given.
                    dialog.dismiss();
                }
            });
            // A width of 0 with weight 1 splits the row equally between the buttons that were
            // added.
            buttons.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
