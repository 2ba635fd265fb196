/*
 * Immutable colour: three channels set once in the constructor and read back as boxed Integers.
 */
package common;

/**
 * One colour with channels 0..255, as the catalogue's rgbSources give them.
 */
public class RgbColor {
	private final Integer red, green, blue;

	public RgbColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public Integer getRed() {
		return red;
	}

	public Integer getGreen() {
		return green;
	}

	public Integer getBlue() {
		return blue;
	}
}
