/*
 * Debug checks that report a broken expectation through fail, which prints a stack trace in dev
 * mode and throws only when asked. The two public flags gate checkStateChange, and checkBits and
 * checkBitMask test whether an int fits a bit width or mask.
 */
package net.syretra.game.serflings.debug;

import net.syretra.game.serflings.Launcher;
import net.syretra.util.BitWidth;

public final class Assert {

	public static boolean stateChangeAllowed;

	public static boolean stateChangeOverride;

	public static void fail(String message, boolean doThrow) {
		if (Launcher.devMode) {
			// In dev mode the stack trace is printed even when not throwing
			long now = System.currentTimeMillis();
			// Throwing and catching here captures the current stack, so the printed trace shows
			// where the check failed.
			try {
				throw new IllegalStateException(message);
			} catch (RuntimeException exc) {
				exc.printStackTrace();
			}
		}
		if (doThrow) {
			throw new IllegalStateException(message);
		}
	}

	public static void checkStateChange() {
		// Either flag being true lets the change pass; a refused change only reports and never
		// throws.
		if (!stateChangeAllowed && !stateChangeOverride) {
			fail("State change not allowed", false);
		}
	}

	/**
	 * Check if the given value matches the bit width
	 */
	public static void checkBits(int value, BitWidth width) {
		// The DWORD width skips the check entirely.
		if (width == BitWidth.DWORD) {
			return;
		}
		checkBitMask(value, width.getMask());
	}
	public static void checkBitMask(int value, int mask) {
		// Any bit outside the mask fails: mask 0b1111 with value 20 (0b10100) gives 20 & 15 = 4,
		// which is not 20.
		if ((value & mask) != value) {
			fail("Bit mask (0b" + Integer.toBinaryString(mask) + ") not matching value: " + value
					+ " (0b" + Integer.toBinaryString(value) + ")", false);
		}
	}

}
