package dennis.glowiszyn.uvlichtcamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
