package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.vanniktech.emoji.EmojiManager;

import team.uplink.app.model.helper.DpToPxConverter;

/**
 * A text view for chat messages that draws emojis as images (through the installed EmojiManager)
 * and keeps room at the end of its last line for the time and status shown over the bubble's
 * bottom corner: when the last line is too long for that, the view grows by one line.
 * (emoji's own EmojiTextView is built on the old support library, which the app does not have.)
 */
public class EmojiPaddingLastLineTextView extends AppCompatTextView {

    /** Room kept free after the last line, in dp. */
    private static final int LAST_LINE_PADDING_DP = 56;

    private float mEmojiSize;

    public EmojiPaddingLastLineTextView(Context context) {
        super(context);
    }

    public EmojiPaddingLastLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        float defaultEmojiSize = fontMetrics.descent - fontMetrics.ascent;
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        EmojiManager.getInstance().replaceWithImages(getContext(), builder,
                mEmojiSize != 0 ? mEmojiSize : defaultEmojiSize, defaultEmojiSize);
        super.setText(builder, type);
    }

    /**
     * Sets the emoji size from a dimension resource; shouldInvalidate redraws the current text
     * with it at once.
     */
    public final void setEmojiSizeRes(int res, boolean shouldInvalidate) {
        mEmojiSize = getResources().getDimensionPixelSize(res);
        if (shouldInvalidate) {
            setText(getText());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() == 0) {
            return;
        }
        int lastLine = layout.getLineCount() - 1;
        int available = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float lastLineWidth = layout.getLineWidth(lastLine);
        if (lastLineWidth + DpToPxConverter.dpToPx(LAST_LINE_PADDING_DP) > available) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + getLineHeight());
        }
    }
}
