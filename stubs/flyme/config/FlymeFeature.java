package flyme.config;

/**
 * Device stand-in for the Flyme ROM's feature flags class (flyme.config.FlymeFeature), which a
 * phone without the ROM lacks: every flag the code reads is off, as on such a phone.
 */
public class FlymeFeature {
    public static boolean SHELL_FINGERPRINT_KEY = false;
}
