/*
 * An ImageView whose content is clipped to a rounded rectangle covering the whole view, with the
 * corner radius fixed at construction.
 */
package com.bridetra.sdk.download.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：绘制前把画布裁剪成圆角矩形。
 */
public class XCRoundRectImageView extends ImageView {

    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public XCRoundRectImageView(Context context) {
        super(context);
        init(context);
    }

    public XCRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XCRoundRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The radius is converted to pixels once; at density 2.0 it is 16 px.
     */
    private void init(Context context) {
        // 圆角半径 8dp
        radius = 8 * context.getResources().getDisplayMetrics().density;
        // 硬件加速在 API 18 之前不支持 clipPath
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current size, reusing the same Path and RectF
        // objects.
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving before the clip and restoring after super.onDraw keeps the clip limited to the
        // image content.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
