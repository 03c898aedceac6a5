/*
 * Tests the window stack and the widget group without a real display. A fixed cursor state stands
 * in for the pointer, and each dispatch reads it. TestWindow records pointer input and closing in
 * events, and the first test compares that list. It stacks a plain window under a focusable one
 * and checks focus, painting and Escape. The second test lays out a button inside a group and
 * drives press and release ticks through step.
 */
package net.syretra.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.syretra.cursor.CursorState;
import net.syretra.cursor.CursorView;
import net.syretra.cursor.OffsetCursorView;
import net.syretra.engine.core.input.Button;
import net.syretra.engine.core.input.InputController;
import net.syretra.engine.platform.display.backend.awt.KeyboardInput;
import net.syretra.engine.platform.display.backend.awt.MouseInput;
import net.syretra.gui.widget.Group;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.ui.widget.window.WidgetStack;
import net.syretra.ui.widget.window.Window;

/** The window stack's focus and Escape, and the layout and clicks of the widgets inside. */
class WidgetStackTest {
    private final CursorState cursor = new CursorState();
    private final CursorView view = new CursorView(cursor);
    private final List<String> events = new ArrayList<>();

    WidgetStackTest() {
        // Slot 1 is the pointer button that step presses and releases, and the start point is the
        // pointer position.
        cursor.setSlots(new Button[] {null, new Button(1)});
        // (10, 10) is inside the window under, at 0 to 50, and outside the dialog, at 100 to 150.
        cursor.setStartPoint(new Point(10, 10));
        cursor.setBlocked(true);
    }

    private final class TestWindow extends Window {
        private final String name;

        TestWindow(String name, int x, int y, boolean focusable, boolean closeOnEscape) {
            this.name = name;
            offsetX = x;
            offsetY = y;
            width = 50;
            height = 50;
            if (focusable) setFocusable(true);
            this.closeOnEscape = closeOnEscape;
        }

        @Override
        protected void paintContent(OffsetBitmap g) {
            // A single green pixel at the content origin shows where the window was painted.
            g.fillRect(0, 0, 1, 1, 0xff00ff00);
        }

        @Override
        protected void updateLayout(OffsetCursorView view) {
            // Only calls with a non-null view are counted as input, which the focus checks rely
            // on.
            if (view != null) events.add(name + " input");
        }

        @Override
        protected void onDestroy() {
            events.add(name + " closed");
        }
    }

    @Test
    void focusableWindowTakesInputAndEscapeClosesTheTopWindow() {
        WidgetStack stack = new WidgetStack(new InputController(new KeyboardInput(), new MouseInput(new Canvas()), null));
        TestWindow under = new TestWindow("under", 0, 0, false, false);
        TestWindow dialog = new TestWindow("dialog", 100, 100, true, true);
        stack.openWindow(under);
        stack.openWindow(dialog);
        stack.dispatchPointer(view);
        assertSame(dialog, stack.getTop());

        // the focusable dialog takes the pointer although it is over the other window
        events.clear();
        // The first dispatch's events are cleared, so this one alone must give input to the dialog
        // even though the pointer is over under.
        stack.dispatchPointer(view);
        assertSame(dialog, stack.getFocused());
        assertEquals(List.of("dialog input"), events);

        OffsetBitmap screen = new OffsetBitmap(200, 200);
        stack.dispatchRender(screen);
        // The dialog's green pixel at (100, 100) is index 100 * 200 + 100 = 20100 in the 200-wide
        // buffer.
        assertEquals(0xff00ff00, screen.pixels[100 * 200 + 100]);
        assertTrue(screen.pixels[0] != 0, "the background behind a focusable window is darkened");

        events.clear();
        stack.onPressed(KeyEvent.VK_ESCAPE);
        // Escape only takes effect on the next dispatch: the dialog is destroyed, then under
        // becomes focused and gets the input.
        stack.dispatchPointer(view);
        assertTrue(stack.isChanged());
        assertEquals(List.of("dialog closed", "under input"), events);
        assertSame(under, stack.getFocused());

        stack.onPressed(KeyEvent.VK_ESCAPE);
        // under was made with closeOnEscape false, so a second Escape changes nothing and the
        // window stays.
        stack.dispatchPointer(view);
        assertFalse(stack.isChanged());
        assertTrue(stack.hasWindows());
    }

    /** One tick: the pointer at (at, at), slot 1 down or up. */
    private void step(Group group, boolean down, int at) {
        cursor.setStartPoint(new Point(at, at));
        // Setting pending and then calling update mimics one input tick for the button.
        cursor.getSlots()[1].setPending(down);
        cursor.getSlots()[1].update();
        group.handlePointer(view);
    }

    @Test
    void groupLaysOutChildrenAtItsPositionAndAPressReleaseInsideClicks() {
        Group group = new Group();
        group.setPosition(5, 5);
        net.syretra.gui.widget.Button button = new net.syretra.gui.widget.Button("ok", 20, 10);
        button.setPosition(3, 4);
        button.enablePadding(0);
        group.addChild(button);
        button.addClickListener(b -> events.add("clicked " + (b == button)));

        // Painting before layout throws.
        assertThrows(IllegalStateException.class, () -> group.paint(new Bitmap(1, 1)));
        group.layout(10, 10, false);
        // Outer x is 10 + 5 + 3 = 18 and y is 10 + 5 + 4 = 19. The margin starts one pixel further
        // in, and the outer width is the button's 20 plus 2.
        assertEquals(18, button.getOuter().x);
        assertEquals(19, button.getOuter().y);
        assertEquals(19, button.getMargin().x);
        assertEquals(22, button.getOuter().width);

        // (25, 25) lies inside the button's outer box, which starts at (18, 19) and is 22 wide.
        step(group, true, 25);
        assertTrue(button.isHovered());
        step(group, false, 25);
        assertEquals(List.of("clicked true"), events);

        // a press outside and a release inside does not click
        step(group, false, 25);
        step(group, true, 0);
        step(group, false, 25);
        assertEquals(1, events.size());
    }
}
