package mobi.dallario;

// Permission names declared by the app.
public final class Manifest {
    public static final class permission {
        /**
         * These names must match the permissions declared in the app manifest.
         */
        public static final String C2D_MESSAGE = "mobi.dallario.permission.C2D_MESSAGE";
        public static final String ANTI_VIRUS = "mobi.dallario.permission.ANTI_VIRUS";
    }

}
