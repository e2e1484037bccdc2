// Stand-in for an animated drawable (a renamed library class) with its tint entries i; it keeps the
// tint it is given.
package w0;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class f_2 extends Drawable {
    public final ArrayList i = new ArrayList();
    public ColorStateList tintList;
    public int tint;

    @Override
    public void setTintList(ColorStateList tint) {
        tintList = tint;
    }

    @Override
    public void setTint(int tintColor) {
        tint = tintColor;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
