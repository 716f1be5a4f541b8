/*
 * Callbacks for joystick pan and tilt moves, release and recentering.
 */
package widgets;

public interface JoystickMovedListener {
	void OnMoved(int pan, int tilt);
	void OnReleased();
	void OnReturnedToCenter();
}
