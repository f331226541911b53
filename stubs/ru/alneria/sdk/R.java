package ru.alneria.sdk;

/**
 * Stand-in for the outside map SDK ru.alneria.sdk (not served to this build): its resources,
 * which the app carries (they are merged into the app's resources).
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int dgis_ic_2gis = com.zenrenix.taxophone.R.drawable.dgis_ic_2gis;
        public static final int dgis_ic_urbi = com.zenrenix.taxophone.R.drawable.dgis_ic_urbi;
    }

    public static final class attr {
        public static final int dgis_searchPrimaryBackgroundColor = com.zenrenix.taxophone.R.attr.dgis_searchPrimaryBackgroundColor;
    }
}
