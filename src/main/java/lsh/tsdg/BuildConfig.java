package lsh.tsdg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
