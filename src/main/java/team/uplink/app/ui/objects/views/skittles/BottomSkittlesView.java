package team.uplink.app.ui.objects.views.skittles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.DpToPxConverter;

/**
 * A bar of round icon buttons ({@link BottomSkittlesItem}) at the bottom right of a screen. The
 * bar slides out of sight and back (hideSkittles / showSkittles). A click on a button goes to
 * every listener added with addOnClickListener, with the button as view (its tag is its id).
 * Optionally one button is shown as selected, in the selection colours.
 */
public class BottomSkittlesView extends FrameLayout {

    private static final long ANIMATION_DURATION = 200;

    private final LinearLayout mSkittlesLayout;
    private final List<BottomSkittlesItem> mSkittles = new ArrayList<>();
    private final List<View.OnClickListener> mClickListeners = new ArrayList<>();

    private boolean mSkittlesVisible = true;

    private boolean mSelectionEnabled = false;
    private int mSelectedIconColor;
    private int mSelectedBgColor;
    private int mIconColor;
    private int mBgColor;
    private int mSelectedId;

    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (View.OnClickListener listener : new ArrayList<>(mClickListeners)) {
                listener.onClick(v);
            }
        }
    };

    public BottomSkittlesView(Context context) {
        this(context, null);
    }

    public BottomSkittlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSkittlesLayout = new LinearLayout(context);
        mSkittlesLayout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = DpToPxConverter.dpToPx(8);
        mSkittlesLayout.setPadding(padding, padding, padding, padding);
        addView(mSkittlesLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    public void addSkittleView(BottomSkittlesItem skittle) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(DpToPxConverter.dpToPx(8));
        skittle.setOnClickListener(mItemClickListener);
        mSkittles.add(skittle);
        mSkittlesLayout.addView(skittle, params);
        if (mSelectionEnabled) {
            applySelection();
        }
    }

    public void addOnClickListener(View.OnClickListener listener) {
        mClickListeners.add(listener);
    }

    public void removeOnClickListener(View.OnClickListener listener) {
        mClickListeners.remove(listener);
    }

    /**
     * Whether the buttons show from the start or wait for showSkittles.
     */
    public void setSkittlesOnStartVisible(boolean visible) {
        mSkittlesVisible = visible;
        mSkittlesLayout.animate().cancel();
        mSkittlesLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mSkittlesLayout.setTranslationY(0);
    }

    public boolean areSkittlesVisible() {
        return mSkittlesVisible;
    }

    public void showSkittles() {
        mSkittlesVisible = true;
        if (mSkittlesLayout.getVisibility() != View.VISIBLE) {
            mSkittlesLayout.setTranslationY(mSkittlesLayout.getHeight());
            mSkittlesLayout.setVisibility(View.VISIBLE);
        }
        mSkittlesLayout.animate().translationY(0).setDuration(ANIMATION_DURATION).start();
    }

    public void hideSkittles() {
        mSkittlesVisible = false;
        mSkittlesLayout.animate().translationY(mSkittlesLayout.getHeight()).setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mSkittlesLayout.setVisibility(View.INVISIBLE);
                        mSkittlesLayout.setTranslationY(0);
                    }
                }).start();
    }

    /**
     * Starts the animation (e.g. a blink) on the button with the given id.
     */
    public void animateSkittle(int id, Animation animation) {
        BottomSkittlesItem skittle = getSkittle(id);
        if (skittle != null) {
            skittle.startAnimation(animation);
        }
    }

    /**
     * Recolours the button with the given id (colour resources).
     */
    public void setCustomColors(int iconColorRes, int bgColorRes, int id) {
        BottomSkittlesItem skittle = getSkittle(id);
        if (skittle != null) {
            skittle.setColors(iconColorRes, bgColorRes);
        }
    }

    /**
     * Shows the button with selectedId in the selection colours and all others in the normal
     * colours (colour resources); changeSelectedSkittle moves the selection later.
     */
    public void setSelectionColors(int selectedIconColorRes, int selectedBgColorRes, int iconColorRes,
                                   int bgColorRes, int selectedId) {
        mSelectionEnabled = true;
        mSelectedIconColor = selectedIconColorRes;
        mSelectedBgColor = selectedBgColorRes;
        mIconColor = iconColorRes;
        mBgColor = bgColorRes;
        mSelectedId = selectedId;
        applySelection();
    }

    public void changeSelectedSkittle(int id) {
        mSelectedId = id;
        if (mSelectionEnabled) {
            applySelection();
        }
    }

    private void applySelection() {
        for (BottomSkittlesItem skittle : mSkittles) {
            if (skittle.getSkittleId() == mSelectedId) {
                skittle.setColors(mSelectedIconColor, mSelectedBgColor);
            } else {
                skittle.setColors(mIconColor, mBgColor);
            }
        }
    }

    private BottomSkittlesItem getSkittle(int id) {
        for (BottomSkittlesItem skittle : mSkittles) {
            if (skittle.getSkittleId() == id) {
                return skittle;
            }
        }
        return null;
    }
}
