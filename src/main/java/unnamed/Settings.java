/*
 * Holds two mutable global flags, one preset on and one preset off.
 */
package unnamed;

public final class Settings {
	public static boolean defaultOn = true;
	public static boolean defaultOff = false;
}
