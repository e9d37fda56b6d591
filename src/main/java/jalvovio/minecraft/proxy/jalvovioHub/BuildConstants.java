/*
 * Holds the version string that the plugin annotation and the startup banner both read.
 */
package jalvovio.minecraft.proxy.jalvovioHub;

public class BuildConstants {

  public static final String VERSION = "0.1";
}
