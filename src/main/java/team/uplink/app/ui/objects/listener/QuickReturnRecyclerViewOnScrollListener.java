package team.uplink.app.ui.objects.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Slides a footer view out of sight (downwards, at most minFooterTranslation pixels) and a section
 * view out of sight (upwards, by its own height) while the list scrolls one way, and brings them
 * back while it scrolls the other way. Built with {@link Builder}.
 */
public class QuickReturnRecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {

    private final View mFooter;
    private final View mSection;
    private final int mMinFooterTranslation;

    private QuickReturnRecyclerViewOnScrollListener(Builder builder) {
        mFooter = builder.mFooter;
        mSection = builder.mSection;
        mMinFooterTranslation = builder.mMinFooterTranslation;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (mFooter != null) {
            float translation = mFooter.getTranslationY() + dy;
            mFooter.setTranslationY(Math.max(0, Math.min(mMinFooterTranslation, translation)));
        }
        if (mSection != null) {
            float translation = mSection.getTranslationY() - dy;
            mSection.setTranslationY(Math.min(0, Math.max(-mSection.getHeight(), translation)));
        }
    }

    public static class Builder {
        private View mFooter;
        private View mSection;
        private int mMinFooterTranslation;

        public Builder footer(View footer) {
            mFooter = footer;
            return this;
        }

        public Builder section(View section) {
            mSection = section;
            return this;
        }

        public Builder minFooterTranslation(int minFooterTranslation) {
            mMinFooterTranslation = minFooterTranslation;
            return this;
        }

        public QuickReturnRecyclerViewOnScrollListener build() {
            return new QuickReturnRecyclerViewOnScrollListener(this);
        }
    }
}
