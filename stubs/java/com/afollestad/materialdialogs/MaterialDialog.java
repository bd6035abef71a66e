/*
 * Stand-in for com.afollestad.material-dialogs:core 0.9.x (MaterialDialog and its Builder), built
 * on androidx.appcompat's AlertDialog. The served 0.9.6.0 needs the old com.android.support
 * libraries, which Maven Central does not serve.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/**
 * An alert dialog with a title, a text, a custom view or a list, and two buttons.
 */
public class MaterialDialog extends AlertDialog {

    private View mCustomView;

    protected MaterialDialog(final Builder builder) {
        super(builder.mContext);
        Context context = builder.mContext;
        setTitle(builder.mTitle);
        if (builder.mContent != null) {
            setMessage(builder.mContent);
        }
        if (builder.mCustomViewRes != 0) {
            mCustomView = LayoutInflater.from(context).inflate(builder.mCustomViewRes, null);
            if (builder.mWrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(mCustomView);
                setView(scrollView);
            } else {
                setView(mCustomView);
            }
        } else if (builder.mItems != null) {
            ListView listView = new ListView(context);
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, builder.mItems));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                dismiss();
                if (builder.mListCallback != null) {
                    builder.mListCallback.onSelection(this, view, position, builder.mItems[position]);
                }
            });
            setView(listView);
        }
        if (builder.mPositiveText != null) {
            setButton(BUTTON_POSITIVE, builder.mPositiveText, (dialog, which) -> {
                if (builder.mOnPositive != null) {
                    builder.mOnPositive.onClick(this, DialogAction.POSITIVE);
                }
            });
        }
        if (builder.mNegativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.mNegativeText, (dialog, which) -> {
                if (builder.mOnNegative != null) {
                    builder.mOnNegative.onClick(this, DialogAction.NEGATIVE);
                }
            });
        }
        setCancelable(builder.mCancelable);
        setCanceledOnTouchOutside(builder.mCanceledOnTouchOutside);
    }

    /**
     * @return the button of the given action, or null if the dialog has none
     */
    public View getActionButton(DialogAction which) {
        return getButton(which == DialogAction.POSITIVE ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
    }

    /**
     * @return the view inflated from the custom view layout
     */
    public View getCustomView() {
        return mCustomView;
    }

    /**
     * Called when a button is clicked; the dialog closes afterwards.
     */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /**
     * Called when a list item is picked; the dialog closes.
     */
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    /**
     * Collects the dialog's parts.
     */
    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private int mCustomViewRes;
        private boolean mWrapInScrollView;
        private CharSequence[] mItems;
        private ListCallback mListCallback;
        private SingleButtonCallback mOnPositive;
        private SingleButtonCallback mOnNegative;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            mTitle = mContext.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            mContent = mContext.getText(contentRes);
            return this;
        }

        public Builder positiveText(int textRes) {
            mPositiveText = mContext.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            mNegativeText = mContext.getText(textRes);
            return this;
        }

        /**
         * @param layoutRes        layout of the dialog's body
         * @param wrapInScrollView whether the body scrolls
         */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            mCustomViewRes = layoutRes;
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        /**
         * @param itemsRes string array shown as the dialog's list
         */
        public Builder items(int itemsRes) {
            mItems = mContext.getResources().getTextArray(itemsRes);
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            mListCallback = callback;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            mOnNegative = callback;
            return this;
        }

        /**
         * Whether back and a touch outside close the dialog.
         */
        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            mCanceledOnTouchOutside = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Makes the dialog with its views, without showing it.
         */
        public MaterialDialog build() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.create();
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
