package belrora.heartbeat.counter;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The share panel of the layout, drawn like the text panel.
 */
public class TransparentPanel2 extends TransparentPanel
{
	public TransparentPanel2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
