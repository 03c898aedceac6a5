package net.syretra.engine.core.display;

/**
 * Selects how frames reach the screen. JAVA2D, an AWT window drawn through Java2D, is the only one.
 */
public enum RenderMode {
    JAVA2D
}
