package net.syretra.engine.core.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.syretra.keys.AnyKey;

/**
 * Set of logical buttons and their raw bindings. Buttons are either registered under an id
 * or anonymous. A default anonymous button bound to any key is always created.
 */
public abstract class ButtonManager {

    private HashMap buttonsById = new HashMap();
    private ArrayList anonymousButtons = new ArrayList();
    private Button defaultButton;


    {
        // The instance initializer runs before any subclass constructor body, so this button is
        // always the first anonymous button and getAllButtons is never empty.
        this.defaultButton = createAnonymousButton();
        defaultButton.addMapping(new AnyKey());
    }

    /**
     * Creates a Button with specific ID.
     */
    protected final Button createButton(int id) {
        return registerButton(id, null);
    }


    /**
     * Creates a button with given ID if it hasn't been already created.
     *
     * @param id    id to check for and register button to
     * @param group unused
     */
    private Button registerButton(int id, String group) {
        // Negative ids are rejected because -1 marks anonymous buttons.
        if (id < 0) throw new IllegalArgumentException("Id must be zero or bigger");
        synchronized (buttonsById) {
            // Ids are unique. A second registration throws instead of replacing the first button.
            if (buttonsById.containsKey(id)) {
                throw new IllegalArgumentException("Button with id '" + id + "' already created");
            }
            // Buttons created with an id are not global; anonymous buttons are.
            Button button = new Button(id);
            buttonsById.put(id, button);
            return button;
        }
    }


    /**
     * Creates an anonymous button.
     */
    protected final Button createUnnamedButton() {
        return createAnonymousButton();
    }


    /**
     * Creates an anonymous button and adds it to the anonymous list.
     */
    private Button createAnonymousButton() {
        synchronized (anonymousButtons) {
            Button button = new Button();
            anonymousButtons.add(button);
            return button;
        }
    }


    /**
     * Refresh all registered buttons and anonymous buttons
     */
    public final void updateAll() {
        // Iterates without taking the lock that creation uses.
        for (Object o : buttonsById.values()) {
            Button button = (Button) o;
            button.update();
        }
        for (Object o : anonymousButtons) {
            Button button = (Button) o;
            button.update();
        }
    }


    /**
     * Clears pending state of all registered buttons and anonymous buttons
     */
    public final void postUpdateAll() {
        for (Object o : buttonsById.values()) {
            Button button = (Button) o;
            button.clearPending();
        }
        for (Object o : anonymousButtons) {
            Button button = (Button) o;
            button.clearPending();
        }
    }


    /**
     * Gets a Button by id or null if not found.
     */
    public final Button getButton(int id) {
        return (Button)buttonsById.get(id);
    }


    /**
     * Gets a list of all registered buttons followed by the anonymous buttons.
     */
    public final List getAllButtons() {
        // Returns a new list on every call. Id order follows HashMap iteration and is unspecified,
        // while anonymous buttons keep their creation order.
        final List buttons = new ArrayList();
        buttons.addAll(buttonsById.values());
        buttons.addAll(anonymousButtons);
        return buttons;
    }

}
