// Stand-in for androidx.media3's SubtitleView: keeps the style it is given (no cue is drawn).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class SubtitleView extends FrameLayout {
    public boolean applyEmbeddedStyles = true;
    public boolean applyEmbeddedFontSizes = true;
    public CaptionStyleCompat style;
    /**
     * Both fractions start at zero here, unlike media3's nonzero defaults.
     */
    public float fractionalTextSize;
    public float bottomPaddingFraction;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setApplyEmbeddedStyles(boolean apply) {
        applyEmbeddedStyles = apply;
    }

    public void setApplyEmbeddedFontSizes(boolean apply) {
        applyEmbeddedFontSizes = apply;
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
    }

    public void setFractionalTextSize(float fractionalTextSize) {
        this.fractionalTextSize = fractionalTextSize;
    }

    public void setBottomPaddingFraction(float fraction) {
        bottomPaddingFraction = fraction;
    }
}
