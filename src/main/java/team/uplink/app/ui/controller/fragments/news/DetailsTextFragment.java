/*
 * Shows the text passed to newInstance either as styled HTML in a web view or as plain text in a
 * text view, depending on DetectHtml.isHtml.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import team.uplink.app.R;
import team.uplink.app.model.helper.DetectHtml;
import team.uplink.app.model.helper.NewsHelper;

/**
 * Details page of a board that shows the text of its news, opinion or application. HTML text
 * goes into a web view, as on the news screen; plain text into a text view.
 */
public class DetailsTextFragment extends Fragment {

    /**
     * The text is stored in the arguments so that it survives the fragment being recreated.
     */
    public static DetailsTextFragment newInstance(String text) {
        Bundle args = new Bundle();
        args.putString("text", text);
        DetailsTextFragment fragment = new DetailsTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_text, container, false);
        // A missing "text" argument becomes an empty string. isHtml then decides which view shows
        // it.
        String text = requireArguments().getString("text", "");

        TextView textTv = view.findViewById(R.id.details_text_tv);
        WebView webView = view.findViewById(R.id.details_text_webview);
        // Exactly one of the two views is made visible, so the layout never shows both at once.
        if (DetectHtml.isHtml(text)) {
            textTv.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL(null, NewsHelper.getStyledFont(text), "text/html", "utf-8", null);
        } else {
            webView.setVisibility(View.GONE);
            textTv.setVisibility(View.VISIBLE);
            textTv.setText(text);
        }
        return view;
    }
}
