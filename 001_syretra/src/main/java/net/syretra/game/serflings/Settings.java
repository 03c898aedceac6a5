package net.syretra.game.serflings;

/**
 * The start flags as the game reads them. Each value is Launcher's flag of the same meaning, read
 * when the game first touches this class (in SerflingsGame.init, after Launcher has read the
 * arguments). revealAll and fixedSeed are developer switches that no argument sets.
 */
public final class Settings {

	public static boolean preview = Launcher.previewMode;
	public static boolean amigaCheat = Launcher.amigaCheat;
	public static boolean skipSleep = Launcher.skipLoopSleep;
	public static int unlockLevel = Launcher.unlockMission;
	public static int unlockAllUpTo = Launcher.unlockMissions;
	public static String version = Launcher.title;

	/** Shows every building's type and state on the debug overlay, also foreign ones. */
	public static boolean revealAll = false;

	/** Seeds the random numbers with a fixed value instead of the clock. */
	public static boolean fixedSeed = false;
}
