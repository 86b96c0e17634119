// Stand-in for appfoundry's ProgressButton (no registry serves it): a ring whose arc follows progress 0-100, icon in the centre.
package be.appfoundry.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ProgressButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private Drawable icon;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight()), cx = getWidth() / 2, cy = getHeight() / 2;
        float stroke = size / 12f, r = size / 2f - stroke;
        paint.setStrokeWidth(stroke);
        ring.set(cx - r, cy - r, cx + r, cy + r);
        int alpha = paint.getAlpha();
        paint.setAlpha(alpha / 4);
        canvas.drawOval(ring, paint);
        paint.setAlpha(alpha);
        canvas.drawArc(ring, -90, 360 * progress / 100, false, paint);
        if (icon != null) {
            icon.setBounds(cx - size / 4, cy - size / 4, cx + size / 4, cy + size / 4);
            icon.draw(canvas);
        }
    }
}
