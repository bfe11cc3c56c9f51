package logging;

/**
 * Log tags, the build flavor, and the ad, analytics and help-page values that AppInfoLibrary
 * starts from before a saved configuration is loaded.
 */
public abstract class LogTags {

    public static final String TAG = "JustInstalled";
    public static final String LOGTAG = "JustInstalledLoader";
    public static final String THEME = "JustInstalledTheme";
    public static final String COMMON = "JustInstalledCommon";
    public static final String DEFAULT_TAG = TAG;

    /**
     * Which variant of the app this build is. Kids builds hide the letter index in the grid.
     */
    public enum Flavor {
        JINA,
        KIDS
    }

    public static final Flavor FLAVOR = Flavor.JINA;
    public static Flavor flavor = FLAVOR;
    public static Flavor currentFlavor = FLAVOR;

    // Placeholders in the form the ad and analytics libraries expect; a saved configuration
    // replaces them in AppInfoLibrary.
    public static final String AD_UNIT_BANNER = "ca-app-pub-0000000000000000/0000000000";
    public static final String AD_UNIT_BANNER1 = "ca-app-pub-0000000000000000/0000000001";
    public static final String AD_UNIT_BANNER2 = "ca-app-pub-0000000000000000/0000000002";
    public static final String AD_UNIT_INTERSTITIALS = "ca-app-pub-0000000000000000/0000000003";
    public static final String GA_PROPERTY_ID = "UA-00000000-1";
    public static final String GA_PROPERTY_ID_WIDGET = "UA-00000000-2";

    public static final String HELP_URL = "https://help.example/justinstalled/help";
    public static final String HOWTO_URL = "https://help.example/justinstalled/howto";
    public static final String TRANSLATE_URL = "https://help.example/justinstalled/translate";
}
