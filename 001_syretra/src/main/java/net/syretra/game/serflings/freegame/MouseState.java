package net.syretra.game.serflings.freegame;

/**
 * Shared mutable mouse-mode holder used by the free-game setup screens.
 */
public final class MouseState {

    /** True when both left and right mouse buttons are in use (dev mode only). */
    public boolean mouseBoth;
}
