package net.syretra.game.serflings.freegame;

import java.awt.Point;
import java.awt.Rectangle;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.screen.BaseScreen;

/**
 * Dialog shown when the local player joins an online game.
 *
 * <p>Has a text-entry field for the host name. Enter presses the join button;
 * clicking the field resumes editing.
 */
public final class JoinMenu extends BaseScreen {

    /** Parent menu used to close the dialog and start the join phase. */
    private FreeGameMenu controller;
    /** Validates the host name before asking the parent controller to join. */
    private Button joinButton;
    /** Closes the dialog. */
    private Button cancelButton;
    /** True while keyboard input is redirected to the host-name field. */
    private boolean typing;
    /** Host-name field bounds hit-tested against left-button clicks. */
    private Rectangle inputBox;
    /** Current host name entered by the user. */
    private String address;
    /** Drives the text cursor and ellipsis animation. */
    private long lastBlinkTime;
    private boolean blinkOn;
    /** Current validation, connection, or failure message. */
    private String status;
    /** True while a connection attempt is in progress. */
    private boolean connecting;
    /** True while waiting for the host to begin the match. */
    private boolean waiting;
    /** Current animation frame for the waiting ellipsis. */
    private int dotFrame;

    /**
     * Creates the client connection screen and starts with an empty host field.
     */
    public JoinMenu(FreeGameMenu controller) {
        // The address starts empty, so the join button fails validation until text is entered.
        this.inputBox = new Rectangle();
        this.address = "";
        this.dotFrame = 1;

        this.controller = controller;
        this.joinButton = (Button) this.addWidget(new Button("dialog-network-join-confirm", Sprites.bombImage));
        this.cancelButton = (Button) this.addWidget(
                new Button("dialog-network-join-cancel", Sprites.cancelImage));
    }

    /**
     * Handles field focus clicks and animates either the editable host-name
     * cursor or the client connection ellipsis.
     */
    @Override
    protected final void drawContent(CursorView cursor) {
        if (cursor != null) {
            Point point = cursor.getStartPoint();
            net.syretra.engine.core.input.Button selected;
            // Reacts only when cursor slot 1 has just been released, not on press or hold.
            if ((selected = cursor.getSlot(1)) != null && selected.isJustReleased()) {
                // The hit test is half-open: the right and bottom edges of inputBox do not count.
                if (point.x >= this.inputBox.x && point.y >= this.inputBox.y
                        && point.x < this.inputBox.x + this.inputBox.width
                        && point.y < this.inputBox.y + this.inputBox.height) {
                    // Clicking the field does nothing while a connection attempt is running.
                    if (!this.typing && !this.connecting) {
                        this.beginTyping();
                    }
                } else if (this.typing) {
                    this.endTyping();
                }
            }
        }
        // The same timer drives both the text cursor blink and, while connecting, the ellipsis.
        if ((this.typing || this.connecting)
                && System.currentTimeMillis() - this.lastBlinkTime > 600L) {
            this.lastBlinkTime = System.currentTimeMillis();
            this.blinkOn = !this.blinkOn;
            if (!this.blinkOn) {
                ++this.dotFrame;
                if (this.dotFrame > 5) {
                    this.dotFrame = 1;
                }
            }
        }
    }

    /**
     * Paints the join dialog. State flags choose between editable-field and
     * connection-progress renderings.
     */
    @Override
    protected final void paintContent(OffsetBitmap frame) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        this.drawLayout(frame, Sprites.soldierFrames[0]);
        int line = 0;

        for (String text : Messages.split(Messages.get("menu.network.join.title", new Object[0]))) {
            this.drawTitle(font, frame, text, line, ColorScheme.textColor, 0, true);
            ++line;
        }
        ++line;
        for (String text : Messages.split(Messages.get("menu.network.join.host", new Object[0]))) {
            this.drawTitle(font, frame, text, line, ColorScheme.textColor, 0, true);
            ++line;
        }
        ++line;
        // The field is 14 characters wide plus 1 pixel and sits on the current text line, e.g.
        // line 4 gives y = 58. Clicks are tested against these bounds, so they follow the layout.
        this.inputBox.setBounds(8 + font.getCharWidth(), 19 + line * 10 - 1, font.getCharWidth() * 14 + 1, font.getCharHeight() + 2);
        frame.fillRect(this.inputBox.x, this.inputBox.y, this.inputBox.width, this.inputBox.height, ColorScheme.fieldColor);
        String displayText = this.address;
        // Only the last 13 characters are shown, e.g. a 20-character address shows characters 8 to
        // 20.
        if (displayText.length() > 13) {
            displayText = displayText.substring(displayText.length() - 13);
        }
        font.drawWithShadow(frame, displayText, 8 + font.getCharWidth(), 19 + line * 10,
                ColorScheme.textColor, ColorScheme.shadowColor);
        if (this.typing && this.blinkOn) {
            // The cursor sits right after the visible text. With character width 6 and 5
            // characters it is at x = 8 + 6 + 30 = 44.
            font.drawWithShadow(frame, "_", 8 + font.getCharWidth()
                    + (displayText.length() < 14 ? displayText.length() : displayText.length() - 1) * font.getCharWidth(),
                    19 + line * 10, ColorScheme.textColor, ColorScheme.shadowColor);
        }
        ++line;
        if (this.status != null && !this.status.isEmpty()) {
            ++line;
            for (String text : Messages.split(this.status)) {
                this.drawTitle(font, frame, text, line, ColorScheme.errorColor, 0, true);
                ++line;
            }
        }
        // The join button is enabled whenever no connection attempt is running, whatever the
        // status text says.
        if (!this.connecting) {
            this.joinButton.setEnabled(true);
        } else {
            ++line;
            for (String text : Messages.split(Messages.get(
                    this.waiting ? "menu.network.join.waiting" : "menu.network.join.connecting", new Object[0]))) {
                this.drawTitle(font, frame, text, line, ColorScheme.textColor, 0, true);
                ++line;
            }
            String dots;
            switch (this.dotFrame) {
                case 1: {
                    dots = ".    ";
                    break;
                }
                case 2: {
                    dots = " .   ";
                    break;
                }
                case 3: {
                    dots = "  .  ";
                    break;
                }
                case 4: {
                    dots = "   . ";
                    break;
                }
                case 5: {
                    dots = "    .";
                    break;
                }
                default: {
                    dots = ". . .";
                }
            }
            this.drawTitle(font, frame, dots, line, ColorScheme.textColor, 0, true);
            this.joinButton.setEnabled(false);
        }
        this.joinButton.setPosition(8, 137);
        this.cancelButton.setPosition(120, 137);
    }

    /**
     * Opens the host field immediately when the join screen becomes visible.
     */
    @Override
    protected final void onActivate() {
        // Typing starts on activation, so the user can enter the host without clicking.
        this.beginTyping();
    }

    /**
     * Ends typing when the dialog is deactivated.
     */
    @Override
    protected final void onDeactivate() {
        if (this.typing) {
            this.endTyping();
        }
    }

    private void beginTyping() {
        this.typing = true;
        this.blinkOn = true;
        this.lastBlinkTime = System.currentTimeMillis();
        // While typing, normal game input is suspended so keys reach the field. endTyping must
        // restore it.
        InputSystem.suspend();
    }

    private void endTyping() {
        this.typing = false;
        // This must pair with beginTyping, or game input stays suspended.
        InputSystem.enableFullInput();
    }

    /**
     * Shows the connection progress.
     */
    public final void setConnecting() {
        this.connecting = true;
    }

    /**
     * Shows validation or connection failures and returns to the idle state.
     */
    public final void setStatusMessage(String message) {
        // A status resets connecting and waiting but does not restart typing. The user clicks the
        // field to edit again.
        this.status = message;
        this.connecting = false;
        this.dotFrame = 1;
        this.waiting = false;
    }

    /** Same as setStatusMessage. */
    public final void setErrorMessage(String message) { setStatusMessage(message); }

    /**
     * Handles cancellation and starts joining after validating the host name.
     */
    @Override
    public final void onClick(Button button) {
        if (button == this.cancelButton) {
            this.controller.shutdown();
            return;
        }
        if (button == this.joinButton) {
            // Rejects empty names and names containing a space. Everything else is passed on
            // unchecked.
            if (this.address == null || this.address.isEmpty() || this.address.contains(" ")) {
                this.status = Messages.get("menu.network.join.hostError", new Object[0]);
                return;
            }
            // Clears any earlier error before the attempt.
            this.status = "";
            // Typing ends before joining so game input is restored during the connection.
            this.endTyping();
            this.controller.joinNetworkGame();
        }
    }

    /**
     * Routes keys either to the editable host field or to dialog commands.
     */
    @Override
    public final void onScroll(int keyCode) {
        if (this.typing) {
            // 8 is Backspace. On an empty address the key falls through the checks below and does
            // nothing.
            if (keyCode == 8 && this.address.length() > 0) {
                this.address = this.address.substring(0, this.address.length() - 1);
                return;
            }
            // 10 is Enter. It goes through the button so the same validation applies.
            if (keyCode == 10) {
                this.joinButton.click();
                return;
            }
            // While typing, Escape only leaves the field. A second Escape closes the dialog.
            if (keyCode == 27) {
                this.endTyping();
            }
            return;
        }
        if (keyCode == 27) {
            this.controller.shutdown();
        }
    }

    /**
     * Appends printable characters understood by the bitmap font.
     */
    @Override
    public final void onTyped(char character) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        // Only characters the font can draw are accepted. There is no length limit; the display
        // shows the last 13.
        if (this.typing && font.hasGlyph(character)) {
            this.address = this.address + character;
        }
    }

    /**
     * Exposes the entered host-name string to the connection layer.
     */
    public final String getHostAddress() {
        return this.address;
    }

    /**
     * Switches the status text to waiting for the host.
     */
    public final void setWaitingForHost(boolean waitingForHostGame) {
        // The argument is ignored, so this always switches to the waiting text.
        this.waiting = true;
    }
}
