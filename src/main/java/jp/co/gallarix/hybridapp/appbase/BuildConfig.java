package jp.co.gallarix.hybridapp.appbase;

public final class BuildConfig {

    /** URL schemes of the app's deep links; the first opens contents pages. */
    public static final String[] URL_SCHEMES = {"hybridapp"};

    private BuildConfig() {
    }
}
