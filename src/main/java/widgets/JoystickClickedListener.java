/*
 * Callback pair reporting when a joystick is pressed and released.
 */
package widgets;

public interface JoystickClickedListener {
	void OnClicked();
	void OnReleased();
}
