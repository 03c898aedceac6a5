package net.syretra.engine.core.platform;

/**
 * Description of the platform the game runs on. The only platform is a desktop JVM: a full-width
 * interface (width class 1) without restrictions.
 */
public final class Platform {

    /** The running platform's interface width class; boxes hide buttons above class 5. */
    public static final Platform width = new Platform(1, false);

    private final int widthClass;
    private final boolean restricted;

    private Platform(final int widthClass, final boolean restricted) {
        this.widthClass = widthClass;
        this.restricted = restricted;
    }

    public int getWidth() {
        return widthClass;
    }

    /** Negative, zero or positive as a is below, equal to or above b. */
    public static int compare(final int a, final int b) {
        return Integer.compare(a, b);
    }

    /** Whether the running platform restricts the game (the settings box then hides its save button). */
    public static boolean hasRestrictions() {
        return width.restricted;
    }

    /** Nothing lifts a platform's restrictions. */
    public static boolean restrictionsLifted() {
        return false;
    }
}
