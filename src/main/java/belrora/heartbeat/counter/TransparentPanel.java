package belrora.heartbeat.counter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The text panel of the layout: a see-through dark panel with rounded corners drawn behind its
 * children, so that white text stays readable over the screen below.
 */
public class TransparentPanel extends LinearLayout
{
	private Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF panelRect = new RectF();

	public TransparentPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		panelPaint.setARGB(200, 40, 40, 40);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		panelRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(panelRect, 10, 10, panelPaint);
		super.dispatchDraw(canvas);
	}
}
