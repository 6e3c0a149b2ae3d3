package cz.ralvarex.skeldal;

/**
 * Compile-time build constants.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "cz.ralvarex.skeldal";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "0.4.0";

    public static final int VERSION_CODE = 4;

    /** Engine version tag. */
    public static final String ENGINE_VERSION = "v0.4.0";

    /** libSDL2 version the build links. */
    public static final String SDL_VERSION = "2.30.9";
}
