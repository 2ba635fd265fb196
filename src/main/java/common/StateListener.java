/*
 * Callback that names which piece of an object's state changed.
 */
package common;

/**
 * Told which part of an object's state changed, for example "price", "purchased" or
 * "videoFilePlayable" of a fireplace.
 */
public interface StateListener {
	void onChanged(String data);
}
