package team.uplink.app.ui.objects.views.skittles;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;

import team.uplink.app.R;

/**
 * One round button of a {@link BottomSkittlesView}: an iconics icon in the given colour on a
 * circle of the given background colour. Its id is also its tag (an Integer), which the click
 * listeners of the skittles view read.
 */
public class BottomSkittlesItem extends FrameLayout {

    private final IIcon mIcon;
    private final int mId;
    private final ImageView mIconView;
    private final GradientDrawable mCircle;

    public BottomSkittlesItem(Context context, IIcon icon, int iconColorRes, int bgColorRes, int id) {
        super(context);
        mIcon = icon;
        mId = id;
        LayoutInflater.from(context).inflate(R.layout.bottom_skittles_item, this, true);
        mIconView = findViewById(R.id.bottom_skittles_item_icon);
        mCircle = new GradientDrawable();
        mCircle.setShape(GradientDrawable.OVAL);
        findViewById(R.id.bottom_skittles_item_layout).setBackground(mCircle);
        setTag(id);
        setColors(iconColorRes, bgColorRes);
    }

    public int getSkittleId() {
        return mId;
    }

    /**
     * Recolours the icon and the circle behind it (colour resources).
     */
    public void setColors(int iconColorRes, int bgColorRes) {
        mIconView.setImageDrawable(new IconicsDrawable(getContext(), mIcon)
                .color(IconicsColor.colorRes(iconColorRes))
                .size(IconicsSize.dp(24)));
        mCircle.setColor(ContextCompat.getColor(getContext(), bgColorRes));
    }
}
