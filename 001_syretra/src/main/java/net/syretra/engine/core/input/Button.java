package net.syretra.engine.core.input;

/**
 * Logical button with up to four raw key or mouse bindings. This holds logical state
 * and is kept separate from the binding implementations.
 */
public final class Button {

    /** constant number identifying the button in consumer code, -1 for anonymous buttons */
    private final int id;

    /** name of the button group, passed on to each added binding as its label */
    private final String group;

    /** when false the bindings are not polled during update() */
    private boolean enabled = true;

    /** passed on to each added binding */
    private boolean global;

    /** down state of the previous update */
    private boolean wasDown;

    /** raw down state of the previous update */
    private boolean wasDownPrevious;

    /** computed state set during call to update() */
    private boolean down;
    private boolean wasRawDown;

    /**
     * pending states read by update() and reset by clearPending()
     */
    private boolean pendingDown;
    private boolean pendingRaw;

    /**
     * Holds at most four bindings; addMapping throws once all slots are taken.
     */
    private final Binding[] mappings = new Binding[4];


    /**
     * Instantiates a button with ID in the "global" group.
     */
    public Button(int id) {
        this(id, "global");
    }


    /**
     * Instantiates a button with ID and group name. Consumers will attach bindings to
     * button using addMapping(...)
     *
     * @param id    constant number identifying the button in consumer code
     * @param group name of the button group
     */
    public Button(int id, String group) {
        this.id = id;
        this.group = group;
    }


    /**
     * Instantiates an anonymous global button in the "global" group.
     */
    public Button() {
        this("global");
    }


    /**
     * Instantiates an anonymous global button with the given group name.
     */
    public Button(String label) {
        // Only anonymous buttons are global, and the flag never changes after construction.
        this.id = -1;
        this.group = label;
        this.global = true;
    }


    /**
     * Call once per frame. Polls the bindings when enabled and shifts the states.
     */
    public final void update() {
        // when button is enabled for input...
        if (enabled) {
            /*
             * anyBindings is true when at least one non-null mapping exists, pending collects
             * the active state of all mappings and allInverted is true when any mapping reported
             * the inverted flag, which is reset after being read.
             */
            boolean anyBindings = false;
            // The active states of all bindings are ORed together, so any one active binding makes
            // the button pending down.
            boolean pending = false;
            boolean allInverted = false;

            for (Binding binding : mappings) {
                if (binding != null) {
                    anyBindings = true;
                    // Reads the per-binding flag that the owning button polls.
                    pending = pending || binding.isActive();
                    allInverted = allInverted || binding.isInverted();
                    // The inverted flag is consumed here, so it affects only one update.
                    binding.setInverted(false);
                }
            }
            // if we have a binding defined then we use the pending flag
            if (anyBindings) {
                // With bindings present, this overwrites any value given to setPending. Without
                // bindings or when disabled, the value from setPending is used.
                this.pendingDown = pending;
                // an inverted mapping marks the button down when it is neither down nor pending
                if (!down && !pendingDown && allInverted) pendingDown = true;
            }
        }
        // The order matters: previous states must be copied before the pending values are taken.
        // Example: pendingDown true after a false frame gives wasDown false and down true, so
        // isJustPressed is true.
        this.wasDown = down; // shift current state to previous
        // wasDown() therefore reports the raw state captured one update before the latest.
        this.wasDownPrevious = wasRawDown;
        this.down = pendingDown; // computed state
        this.wasRawDown = pendingRaw;
    }


    /**
     * True if the button went from not-pressed to down in the last update().
     */
    public final boolean isJustPressed() {
        if (!wasDown && down) return true;
        return false;
    }


    /**
     * True if the button went from down to not-pressed in the last update().
     */
    public final boolean isJustReleased() {
        if (wasDown && !down) return true;
        return false;
    }

    /** Same as isJustPressed. */
    public final boolean isPressed() { return isJustPressed(); }

    /** Same as isJustReleased. */
    public final boolean wasReleased() { return isJustReleased(); }


    /**
     * Resets both pending flags.
     */
    public final void clearPending() {
        pendingDown = false;
        pendingRaw = false;
    }


    /**
     * Returns input current button state.
     */
    public final boolean isDown() {
        return down;
    }


    /**
     * Sets the pendingDown flag which becomes the down state on the next update().
     *
     * @param state new pending state
     */
    public final void setPending(boolean state) {
        pendingDown = state;
    }


    /**
     * Returns the raw down state of the previous update.
     */
    public final boolean wasDown() {
        return wasDownPrevious;
    }


    public final void setPendingRaw(boolean state) {
        pendingRaw = state;
    }


    /**
     * Getter for the array of bindings that are being checked for input.
     */
    public final Binding[] getMappings() {
        // Returns the internal array, not a copy; writes to it change what update() polls.
        return mappings;
    }


    /**
     * Adds a mapping to the first free slot. Returns index of the mapping in the mappings array
     * otherwise throws IllegalStateException if no free slot exists.
     *
     * @param binding input binding to register for input check
     * @return index of binding in mapping
     */
    public final int addMapping(Binding binding) {
        // The group and global flag are copied into the binding only at the time it is added.
        synchronized (mappings) {
            for (int i = 0; i < mappings.length; i++) {
                if (mappings[i] == null) {
                    mappings[i] = binding;
                    binding.setLabel(group);
                    binding.setGlobal(global);
                    return i;
                }
            }
        }
        throw new IllegalStateException("No unused mapping found");
    }


    /**
     * True if button is registered as global.
     */
    public final boolean isGlobal() {
        return global;
    }

}
