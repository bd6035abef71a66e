/*
 * Stand-in for com.yalantis:contextmenu 1.0.x (ContextMenuDialogFragment), which Maven Central
 * does not serve. A dialog at the top right listing the menu items; a tap reports the item to the
 * activity, which implements OnMenuItemClickListener, and closes the menu.
 */
package com.yalantis.contextmenu.lib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

/**
 * The context menu.
 */
public class ContextMenuDialogFragment extends DialogFragment {

    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();

    private static final String ARG_MENU_PARAMS = "menu_params";

    private OnMenuItemClickListener mItemClickListener;

    public static ContextMenuDialogFragment newInstance(MenuParams menuParams) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_PARAMS, menuParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMenuItemClickListener) {
            mItemClickListener = (OnMenuItemClickListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MenuParams params = (MenuParams) requireArguments().getSerializable(ARG_MENU_PARAMS);
        getDialog().setCanceledOnTouchOutside(params.mClosableOutside);

        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < params.mMenuObjects.size(); i++) {
            MenuObject item = params.mMenuObjects.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            TextView title = new TextView(getContext());
            // In this stub each row shows only the item's title, while the library's menu also
            // shows an icon for each item.
            title.setText(item.mTitle);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(params.mActionBarSize / 4, 0, params.mActionBarSize / 4, 0);
            row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, params.mActionBarSize));
            final int position = i;
            row.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onMenuItemClick(v, position);
                }
                dismiss();
            });
            menu.addView(row);
        }
        return menu;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.END);
        window.setBackgroundDrawable(new ColorDrawable(0xF0FFFFFF));
    }
}
