package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round pad with a handle that follows the finger within the pad. Pan and tilt are the handle's
 * offset in pixels from the centre, tilt growing downwards; on release the handle goes back to the
 * centre.
 */
public class JoystickView extends View {

	private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private JoystickMovedListener movedListener;
	private JoystickClickedListener clickedListener;

	private int pan = 0;
	private int tilt = 0;

	public JoystickView(Context context) {
		super(context);
		padPaint.setColor(Color.DKGRAY);
		handlePaint.setColor(Color.LTGRAY);
	}

	public void setOnJoystickMovedListener(JoystickMovedListener listener) {
		movedListener = listener;
	}

	public void setOnJoystickClickedListener(JoystickClickedListener listener) {
		clickedListener = listener;
	}

	private float padRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	private float handleRadius() {
		return padRadius() / 3;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawCircle(centerX, centerY, padRadius(), padPaint);
		canvas.drawCircle(centerX + pan, centerY + tilt, handleRadius(), handlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (clickedListener != null)
				clickedListener.OnClicked();
			moveHandle(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveHandle(event);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (clickedListener != null)
				clickedListener.OnReleased();
			if (movedListener != null)
				movedListener.OnReleased();
			pan = 0;
			tilt = 0;
			invalidate();
			if (movedListener != null)
				movedListener.OnReturnedToCenter();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Puts the handle under the finger, kept inside the pad: a touch beyond the pad's edge leaves
	 * the handle on the edge, in the same direction.
	 */
	private void moveHandle(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		float limit = padRadius() - handleRadius();
		float distance = (float) Math.hypot(dx, dy);
		if (distance > limit) {
			dx = dx * limit / distance;
			dy = dy * limit / distance;
		}
		pan = Math.round(dx);
		tilt = Math.round(dy);
		invalidate();
		if (movedListener != null)
			movedListener.OnMoved(pan, tilt);
	}
}
