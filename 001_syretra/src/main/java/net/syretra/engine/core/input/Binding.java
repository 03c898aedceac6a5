package net.syretra.engine.core.input;

/**
 * Base class for raw input bindings attached to a Button.
 */
public abstract class Binding {

    /** identifier of the bound input */
    protected String identifier;

    /** group name of the owning button */
    private String label;

    /** global flag of the owning button */
    private boolean global;

    /** true while the bound input is active */
    protected boolean active;

    /** flag read and reset by the owning button on each update */
    private boolean inverted;


    /**
     * Returns true while the bound input is active.
     */
    public boolean isActive() {
        // The active field is protected, so subclasses can set it directly without this setter.
        return active;
    }


    /**
     * Sets the active state of the bound input.
     */
    public void setActive(boolean active) {
        this.active = active;
    }


    /**
     * Group name of the owning button.
     */
    public final String getLabel() {
        return label;
    }


    /**
     * Sets the group name of the owning button.
     *
     * @param label label name in the list
     */
    public final void setLabel(String label) {
        this.label = label;
    }


    /**
     * Gets the inverted flag.
     */
    public boolean isInverted() {
        return inverted;
    }


    /**
     * Sets the inverted flag.
     *
     * @param state true for inverted
     */
    public void setInverted(boolean state) {
        // Button.update resets this to false after reading it, so a value set here lasts one
        // update.
        this.inverted = state;
    }


    /**
     * Global flag of the owning button.
     */
    public final boolean isGlobal() {
        return global;
    }


    /**
     * Sets the global flag of the owning button.
     */
    public final void setGlobal(boolean global) {
        this.global = global;
    }


    /**
     * Identifier of the bound input.
     */
    public final String getIdentifier() {
        return identifier;
    }

}
