/*
 * Shows ten save slots for saving or loading, and runs all disk work as tasks on one background
 * thread. The constructor queues the archive read. drawContent runs each frame: it first waits for
 * the archive, then polls any pending save or load Future, turns its outcome into a SaveResult and
 * calls the listener, and finally handles clicks on slot rows. paintContent draws the loading
 * text, the slot list with progress dots, or the result page once result is set, and it enables
 * the buttons to match. Keys and typed characters edit a slot name while renaming is on.
 */
package net.syretra.game.serflings.savegame.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.syretra.bitmapfont.BitmapFont;
import net.syretra.cursor.CursorView;
import net.syretra.gui.widget.Button;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.messages.Messages;
import net.syretra.util.BitOps;
import net.syretra.util.StringUtil;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Launcher;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.archive.SaveLoader;
import net.syretra.game.serflings.archive.SaveTask;
import net.syretra.game.serflings.archive.SavegameReader;
import net.syretra.game.serflings.savegame.listener.LoadListener;
import net.syretra.game.serflings.savegame.listener.SaveListener;
import net.syretra.game.serflings.savegame.model.SaveArchive;
import net.syretra.game.serflings.savegame.model.SaveSlot;
import net.syretra.game.serflings.savegame.model.SlotStatus;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.setup.GameType;

public abstract class SaveLoadScreen extends BaseScreen
{
  /**
   * A SaveMode value; it picks which button, listener and slot checks apply.
   */
  private int mode;
  /**
   * Null until an outcome is known. Once it is set, drawContent does nothing more and paintContent
   * shows only the result page, and nothing in this class clears it again.
   */
  private SaveResult result;
  
  private SaveListener saveListener;
  private LoadListener loadListener;
  
  /**
   * In save mode this is the game to write, set by SaveScreen; in load mode it is the state read
   * from the slot.
   */
  protected GameState loadedGame;
  
  /**
   * A single worker thread, so the archive read, the saves and the loads run one after another in
   * the order they were submitted.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();
  
  /**
   * Each Future is null while no such task is pending; drawContent clears it in a finally block
   * once the outcome has been handled.
   */
  private Future archiveFuture;
  private Future saveFuture;
  private Future loadFuture;
  
  private Button closeButton;
  private Button saveButton;
  private Button renameButton;
  private Button loadButton;
  
  private SaveArchive archive;
  /**
   * -1 means no slot is chosen; the save and load actions only run for a non-negative index.
   */
  private int selectedSlot = -1;
  /**
   * Hit areas of the ten slot rows, indexed like archive.slots.
   */
  private Rectangle[] slotRects = new Rectangle[10];
  
  /**
   * blinkTime and cursorVisible drive both the rename cursor and the progress dots; dotFrame runs
   * from 1 to 5.
   */
  private long blinkTime;
  private boolean cursorVisible;
  private boolean renaming;
  /**
   * Holds at most 14 typed characters, the width of a formatted slot name.
   */
  private String nameBuffer;
  private int dotFrame = 1;
  
  /**
   * Chooses which GameType permission gates loading: isHumanAllowed when true, isSaveAllowed when
   * false.
   */
  private boolean legacyFormat;
  /**
   * When true, a successful save or load clicks closeButton by itself.
   */
  private boolean closeOnDone;
  
  protected SaveLoadScreen(int mode, SaveListener saveListener, LoadListener loadListener)
  {
    this.mode = mode;
    
    this.saveListener = saveListener;
    this.loadListener = loadListener;
    
    // Queued first, so the archive read finishes before any save or load that is later submitted
    // to the same thread.
    archiveFuture = executor.submit(new SaveLoader());
    
    closeButton = (Button) attach(new Button("dialog-savegame-close", Sprites.CLOSE_BUTTON));
    closeButton.setPosition(120, 137);
    
    saveButton = (Button) attach(new Button("dialog-savegame-save", SpriteLoader.getSprite(SpriteId.SAVEGAME_SAVE.getId())));
    saveButton.setPosition(8, 137);
    
    renameButton = (Button) attach(new Button("dialog-savegame-rename", SpriteLoader.getSprite(SpriteId.SAVEGAME_NEW.getId())));
    renameButton.setPosition(48, 137);
    
    loadButton = (Button) attach(new Button("dialog-savegame-load", SpriteLoader.getSprite(SpriteId.SAVEGAME_LOAD.getId())));
    // Sits where saveButton sits; paintContent enables at most one of the two, chosen by the mode.
    loadButton.setPosition(8, 137);
    
    // Rows start at y 29 and step by 10, so slot 9 sits at y 119; each row is 112 by 8.
    int y = 29;
    
    for (int i = 0; i < slotRects.length; i++)
    {
      Rectangle slotRect = new Rectangle(16, y, 112, 8);
      slotRects[i] = slotRect;
      y += 10;
    }
  }
  
  @Override
  protected final void drawContent(CursorView cursor)
  {
    // After an outcome, the screen stays static until it is closed.
    if (result != null)
    {
      return;
    }
    
    if (archive == null)
    {
      // The Future is polled instead of waited on, so get() only runs once the task has finished
      // and the frame does not block on it.
      if (archiveFuture.isDone())
      {
        try
        {
          archive = (SaveArchive) archiveFuture.get();
        }
        catch (InterruptedException | ExecutionException e)
        {
          // A failure thrown inside the task arrives wrapped in an ExecutionException, and its
          // cause is the exception that describes the problem.
          Throwable t = e;
          
          if (e instanceof ExecutionException)
          {
            if (t.getCause() != null)
            {
              t = t.getCause();
            }
          }
          
          t.printStackTrace();
          
          // This result is used in both modes; in load mode the listener is also told, because no
          // slot can ever be chosen.
          result = SaveResult.SAVE_ERROR_ARCHIVE;
          
          if (mode == SaveMode.LOAD)
          {
            loadListener.onLoadFailed();
          }
        }
        finally
        {
          archiveFuture = null;
        }
      }
      
      // Slot handling starts on the frame after the archive arrives.
      return;
    }
    
    // While a name is being edited or a task runs, cursorVisible toggles once more than 600 ms
    // have passed. Each switch to hidden moves dotFrame on, wrapping 5 back to 1, so the dot
    // advances about every 1.2 s.
    if ((renaming || loadFuture != null || saveFuture != null) && System.currentTimeMillis() - blinkTime > 600)
    {
      blinkTime = System.currentTimeMillis();
      
      cursorVisible = !cursorVisible;
      
      if (!cursorVisible)
      {
        // advance frame
        dotFrame++;
        
        if (dotFrame > 5)
        {
          dotFrame = 1;
        }
      }
    }
    
    if (saveFuture != null && saveFuture.isDone())
    {
      try
      {
        // get() rethrows a task failure as an ExecutionException, which is handled below; on
        // success the code goes on to update the archive.
        saveFuture.get();
        
        try
        {
          // The slot is marked before writeArchive, so the archive that gets written already lists
          // it as used.
          archive.slots[selectedSlot].occupied = 1;
          
          SaveLoader.writeArchive(archive);
          
          result = SaveResult.SAVE_SUCCESS;
          
          saveListener.onSaved();
          
          if (closeOnDone)
          {
            closeButton.click();
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
          
          // The task itself finished, but writing the archive failed, so this is reported as an
          // archive error and the save listener is not called.
          result = SaveResult.SAVE_ERROR_ARCHIVE;
        }
      }
      catch (InterruptedException | ExecutionException e)
      {
        Throwable t = e;
        
        if (e instanceof ExecutionException)
        {
          if (t.getCause() != null)
          {
            t = t.getCause();
          }
        }
        
        t.printStackTrace();
        
        // A file that cannot be found or opened is a file error; any other failure, an
        // interruption included, counts as a disc error.
        if (t instanceof FileNotFoundException)
        {
          result = SaveResult.SAVE_ERROR_FILE;
        }
        else
        {
          result = SaveResult.SAVE_ERROR_DISC;
        }
      }
      finally
      {
        saveFuture = null;
      }
    }
    
    if (loadFuture != null && loadFuture.isDone())
    {
      try
      {
        GameState state = (GameState) loadFuture.get();
        
        // A null state sets no result and calls no listener; the screen simply returns to the slot
        // list.
        if (state != null)
        {
          GameType gameType = state.config.mode;
          
          // Computer-only games load only in preview mode. The other two conditions are the same
          // game-type checks that the click test applies to a slot's platform.
          if (gameType == GameType.COMPUTER_ONLY && !Launcher.previewMode ||
              gameType.isSaveAllowed() == false && legacyFormat == false ||
              gameType.isHumanAllowed() == false && legacyFormat == true)
          {
            result = SaveResult.LOAD_ERROR_CONFIG;
            
            loadListener.onLoadFailed();
          }
          else
          {
            loadedGame = state;
            
            if (Launcher.devMode)
            {
              // consistency check of the loaded state; the result is not used
              boolean failed = false;
              
              GameState gameState = loadedGame;
              TileGrid grid = gameState.map;
              
              roadLoop:
              for (Building roadSegment : gameState.roads)
              {
                // typeId splits into a byte index (typeId >>> 3) and a bit (its low three bits),
                // mirrored with ^ 7; for example, typeId 10 reads byte 1 at bit index 5.
                int roadByte = roadSegment.typeId >>> 3;
                int roadBitL = roadSegment.typeId & 7;
                
                if (roadSegment.typeId == 0)
                {
                  continue;
                }
                
                if (BitOps.isBitSet(gameState.roadData[roadByte], roadBitL ^ 7))
                {
                  SerfState city = gameState.cities[roadSegment.damage];
                  int nextPosition = (roadSegment.owner + grid.getDirectionOffsetDown()) & grid.getCounterA();
                  
                  Tile2 tile1 = grid.getTileAt(roadSegment.owner);
                  Tile2 tile2 = grid.getTileAt(nextPosition);
                  
                  if (!BitOps.isBitSet(tile1.getFlags(), Direction.DOWN_RIGHT.getIndex()) || !BitOps.isBitSet(tile2.getFlags(), Direction.UP_LEFT.getIndex()))
                  {
                    failed = true;
                    break roadLoop;
                  }
                }
              }
              
              if (!failed)
              {
                int bridgeId = 0;
                // Walks bridgeCount entries. Entry n reads byte n / 8 at bit index 7 - n % 8, the
                // same mirrored order as the road bits, and a count of 0 skips the loop entirely.
                int remaining = gameState.bridgeCount;
                
                if (--remaining >= 0)
                {
                  int byteId = 0;
                  int bitId = 7;
                  
                  bridgeLoop:
                  do
                  {
                    if (BitOps.getBit(gameState.buildingData[byteId], bitId) != 0)
                    {
                      BuildingInventory building = gameState.buildings[bridgeId];
                      
                      if (!building.validate(false))
                      {
                        failed = true;
                        break bridgeLoop;
                      }
                    }
                    
                    bitId--;
                    
                    if (bitId < 0)
                    {
                      bitId = 7;
                      byteId++;
                    }
                    
                    bridgeId++;
                    
                  } while (--remaining >= 0);
                }
              }
            }
            
            result = SaveResult.LOAD_SUCCESS;
            
            loadListener.onLoaded(archive.slots[selectedSlot], loadedGame);
            
            // result is already set at this point, so the close handler does not also report a
            // failed load.
            if (closeOnDone)
            {
              closeButton.click();
            }
          }
        }
      }
      catch (InterruptedException | ExecutionException e)
      {
        Throwable t = e;
        
        if (e instanceof ExecutionException)
        {
          if (t.getCause() != null)
          {
            t = t.getCause();
          }
        }
        
        t.printStackTrace();
        
        // FileNotFoundException is tested first because it is also an IOException. Anything else,
        // an interruption included, is treated as a bad configuration.
        if (t instanceof FileNotFoundException)
        {
          result = SaveResult.LOAD_ERROR_FILE;
        }
        else if (t instanceof IOException)
        {
          result = SaveResult.LOAD_ERROR_READ;
        }
        else
        {
          result = SaveResult.LOAD_ERROR_CONFIG;
        }
        
        loadListener.onLoadFailed();
      }
      finally
      {
        loadFuture = null;
      }
    }
    
    if (cursor != null)
    {
      Point cursorPoint = cursor.getStartPoint();
      net.syretra.engine.core.input.Button leftButton = cursor.getSlot(1);
      
      // Slot picks react to the release of button slot 1 and are ignored while a save or load
      // runs, which keeps selectedSlot fixed for the progress dots and the completion handlers.
      if (leftButton != null && leftButton.isJustReleased() && saveFuture == null && loadFuture == null)
      {
        for (int i = 0; i < slotRects.length; i++)
        {
          Rectangle r = slotRects[i];
          
          // The hit area grows by one pixel on each side to match the highlight frame. For slot 0
          // that is x 15..129 and y 28..38; slot 1 also covers row 38, but the break lets slot 0
          // win it.
          if (cursorPoint.x >= r.x - 1 && cursorPoint.y >= r.y - 1 && cursorPoint.x < r.x + r.width + 2 && cursorPoint.y < r.y + r.height + 2)
          {
            // In load mode, a slot cannot be chosen if it is empty, if its status is anything
            // other than OK or INVALID, or if its game type is not permitted for the current
            // format; clicking such a slot clears the selection.
            if (mode == SaveMode.LOAD && (archive.slots[i].occupied == 0 || archive.slots[i].status != SlotStatus.OK && archive.slots[i].status != SlotStatus.INVALID || archive.slots[i].platform.isSaveAllowed() == false && legacyFormat == false || archive.slots[i].platform.isHumanAllowed() == false && legacyFormat == true))
            {
              selectedSlot = -1;
            }
            else
            {
              selectedSlot = i;
              
              if (mode == SaveMode.SAVE)
              {
                // When wasDown() is true the click saves at once; otherwise it opens the name
                // editor on that slot, which replaces any unsaved edit of another slot.
                if (leftButton.wasDown())
                {
                  saveButton.click();
                }
                else
                {
                  beginRename(selectedSlot);
                }
              }
              else if (mode == SaveMode.LOAD)
              {
                // Otherwise a load-mode click only selects the slot.
                if (leftButton.wasDown())
                {
                  loadButton.click();
                }
              }
            }
            
            break;
          }
        }
      }
    }
  }
  
  private void beginRename(int slotId)
  {
    // A negative id means nothing is selected, so there is nothing to edit.
    if (slotId < 0)
    {
      return;
    }
    
    renaming = true;
    
    // Empty slots start with a blank name. Used slots start from the stored name with trailing
    // spaces removed and any leading spaces kept.
    if (archive.slots[slotId].occupied == 0)
    {
      nameBuffer = "";
    }
    else
    {
      nameBuffer = StringUtil.trimRight(archive.slots[slotId].name);
    }
    
    // start with cursor visible
    cursorVisible = true;
    // Resetting blinkTime gives the visible cursor a full blink period before it hides.
    blinkTime = System.currentTimeMillis();
  }
  
  private void endRename(boolean apply)
  {
    // Does nothing when no edit is open, so the save button can call it without checking first.
    if (!renaming)
    {
      return;
    }
    
    renaming = false;
    
    if (apply)
    {
      // Stores the raw typed text, not the padded form from formatSlotName; applying requires a
      // valid selectedSlot.
      archive.slots[selectedSlot].name = nameBuffer;
    }
  }
  
  @Override
  protected final void paintContent(OffsetBitmap screen)
  {
    BitmapFont font = SerflingsGame.getInstance().getFont();
    
    // The result page replaces the slot list, and every button except close is disabled.
    if (result != null)
    {
      drawLayout(screen, SpriteLoader.getSprite(result.getSpriteId()));
      
      // Rows are 10 pixels apart. An error title sits at y 39 with its text starting at y 49; a
      // success title sits at y 19 with its text starting at y 39.
      int row = 0;
      
      if (result.isError())
      {
        row += 2;
      }
      
      font.draw(screen, Messages.get(result.getTitleKey()), 8, 19 + row * 10, ColorScheme.TEXT);
      
      row += 2;
      
      if (result.isError())
      {
        row--;
      }
      
      for (String line : Messages.split(Messages.get(result.getMessageKey())))
      {
        font.draw(screen, line, 8, 19 + row * 10, ColorScheme.TEXT);
        row++;
      }
      
      saveButton.setEnabled(false);
      renameButton.setEnabled(false);
      loadButton.setEnabled(false);
      
      return;
    }
    
    drawLayout(screen, Sprites.DIALOG_BACKGROUNDS[0]);
    
    // draw save game header
    String header = mode == SaveMode.SAVE ? Messages.get("window.save.header") : Messages.get("window.load.header");
    font.draw(screen, header, 8, 13, ColorScheme.TEXT);
    
    // draw slots
    if (archive == null)
    {
      // Until the archive arrives, only this text shows and no action can start.
      font.draw(screen, Messages.get("window.savegame.loadingArchive"), 8, 29, ColorScheme.TEXT);
      
      saveButton.setEnabled(false);
      renameButton.setEnabled(false);
      loadButton.setEnabled(false);
      
      return;
    }
    
    for (int i = 0; i < archive.slots.length; i++)
    {
      // While a task runs, only the selected row is drawn.
      if (loadFuture == null && saveFuture == null || i == selectedSlot)
      {
        SaveSlot slot = archive.slots[i];
        Rectangle r = slotRects[i];
        
        screen.fillRect(r.x, r.y, r.width, r.height, ColorScheme.BACKGROUND);
        
        // Checks run in priority order: the edit buffer first, then ERROR and NOT_SUPPORTED in
        // both modes, then load-only checks that mirror the click test in drawContent.
        if (renaming && i == selectedSlot)
        {
          font.draw(screen, nameBuffer, r.x, r.y, ColorScheme.TEXT);
          
          if (cursorVisible)
          {
            // A full 14-character name puts the underscore over the last character instead of
            // after it; with "ABC" the underscore sits 3 character widths in.
            int chars = nameBuffer.length() < 14 ? nameBuffer.length() : nameBuffer.length() - 1;
            int x = r.x + chars * font.getCharWidth();
            
            font.draw(screen, "_", x, r.y, ColorScheme.TEXT);
          }
        }
        else if (slot.status == SlotStatus.ERROR)
        {
          String errorName = Messages.get("savegame.error");
          // Error slots show a padded localized label instead of their stored name.
          errorName = SaveArchive.formatSlotName(errorName);
          
          font.draw(screen, errorName, r.x, r.y, ColorScheme.TEXT_ERROR);
        }
        else if (slot.status == SlotStatus.NOT_SUPPORTED)
        {
          font.draw(screen, slot.name, r.x, r.y, ColorScheme.TEXT_DISABLED);
        }
        else if (mode == SaveMode.LOAD && slot.occupied == 0)
        {
          font.draw(screen, slot.name, r.x, r.y, ColorScheme.TEXT_DISABLED);
        }
        else if (mode == SaveMode.LOAD && slot.platform.isSaveAllowed() == false && legacyFormat == false)
        {
          font.draw(screen, slot.name, r.x, r.y, ColorScheme.TEXT_DISABLED);
        }
        else if (mode == SaveMode.LOAD && slot.platform.isHumanAllowed() == false && legacyFormat == true)
        {
          font.draw(screen, slot.name, r.x, r.y, ColorScheme.TEXT_DISABLED);
        }
        else if (mode == SaveMode.LOAD && slot.status == SlotStatus.INVALID)
        {
          font.draw(screen, slot.name, r.x, r.y, ColorScheme.TEXT_INVALID);
        }
        else
        {
          font.draw(screen, slot.name, r.x, r.y, ColorScheme.TEXT);
        }
        
        if (i == selectedSlot)
        {
          screen.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2, ColorScheme.HIGHLIGHT);
        }
      }
    }
    
    if (saveFuture != null || loadFuture != null)
    {
      String dots = null;
      
      switch (dotFrame)
      {
        case 1 :
          dots = ".    ";
          break;
        case 2 :
          dots = " .   ";
          break;
        case 3 :
          dots = "  .  ";
          break;
        case 4 :
          dots = "   . ";
          break;
        case 5 :
          dots = "    .";
          break;
        default :
          dots = ". . .";
          break;
      }
      
      // The dots go one row below the selected slot, which is set here because a task only starts
      // when a slot is selected.
      Rectangle r = slotRects[selectedSlot];
      
      font.draw(screen, dots, r.x + 32, r.y + 10, ColorScheme.TEXT);
      
      saveButton.setEnabled(false);
      renameButton.setEnabled(false);
      loadButton.setEnabled(false);
      
      return;
    }
    
    // update buttons
    if (mode == SaveMode.SAVE)
    {
      // Button states are rewritten on every paint, so they always follow the current mode and
      // task state.
      saveButton.setEnabled(true);
      renameButton.setEnabled(true);
      loadButton.setEnabled(false);
    }
    else
    {
      saveButton.setEnabled(false);
      renameButton.setEnabled(false);
      loadButton.setEnabled(true);
    }
  }
  
  @Override
  protected final void onDestroy()
  {
    // shutdown lets a running task finish but accepts no new ones; because the Futures are
    // cleared, that task's outcome is never handled.
    executor.shutdown();
    executor = null;
    
    archiveFuture = null;
    saveFuture = null;
    loadFuture = null;
  }
  
  @Override
  protected final void onActivate()
  {
    // Game input is suspended and the game paused while the dialog is open; onDeactivate undoes
    // both.
    InputSystem.suspend();
    
    SerflingsGame.requestPause(true);
  }
  
  @Override
  protected final void onDeactivate()
  {
    // An unfinished edit is dropped, not stored.
    if (renaming)
    {
      endRename(false);
    }
    
    SerflingsGame.requestResume(true);
    
    InputSystem.enableFullInput();
  }
  
  @Override
  public final void onClick(Button button)
  {
    if (button == closeButton)
    {
      requestClose();
      
      // Closing before any outcome counts as a failed load, so the listener still hears back; once
      // a result exists, the listener has already been called.
      if (mode == SaveMode.LOAD && result == null)
      {
        loadListener.onLoadFailed();
      }
    }
    else if (button == saveButton)
    {
      if (selectedSlot >= 0)
      {
        // Commits the typed name first, so SaveTask sees it.
        endRename(true);
        
        saveFuture = executor.submit(new SaveTask(archive, selectedSlot, loadedGame));
      }
    }
    else if (button == renameButton)
    {
      // Clears the name being edited; without an open edit, this button does nothing.
      if (renaming)
      {
        nameBuffer = "";
      }
    }
    else if (button == loadButton)
    {
      if (selectedSlot >= 0)
      {
        // Reads the selected slot in the background; drawContent handles the outcome.
        loadFuture = executor.submit(new SavegameReader(archive, selectedSlot));
      }
    }
  }
  
  @Override
  public final void onScroll(int code)
  {
    // Backspace does nothing on an empty buffer or when no edit is open.
    if (renaming && code == KeyEvent.VK_BACK_SPACE && nameBuffer.length() > 0)
    {
      nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
    }
    else if (code == KeyEvent.VK_ENTER)
    {
      if (selectedSlot >= 0)
      {
        if (mode == SaveMode.LOAD)
        {
          loadButton.click();
        }
        else if (mode == SaveMode.SAVE)
        {
          saveButton.click();
        }
      }
    }
    else if (code == KeyEvent.VK_ESCAPE)
    {
      // The first Escape only cancels the edit; a second Escape closes the dialog.
      if (renaming)
      {
        endRename(false);
      }
      else
      {
        closeButton.click();
      }
    }
  }
  
  @Override
  public final void onTyped(char ch)
  {
    BitmapFont font = SerflingsGame.getInstance().getFont();
    
    // Only characters the bitmap font can draw are accepted, up to 14, which is the slot name
    // width.
    if (renaming && font.hasGlyph(ch) && nameBuffer.length() < 14)
    {
      nameBuffer += String.valueOf(ch);
    }
  }
  
  /**
   * Switches the game-type permission that is checked when slots are drawn, chosen and loaded.
   */
  public final void enableLegacyFormat(boolean legacyFormat)
  {
    this.legacyFormat = legacyFormat;
  }
  
  /**
   * The automatic close goes through closeButton, after the result has been set.
   */
  public final void enableCloseOnDone(boolean closeOnDone)
  {
    this.closeOnDone = closeOnDone;
  }
}
