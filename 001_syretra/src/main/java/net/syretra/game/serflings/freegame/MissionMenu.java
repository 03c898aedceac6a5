package net.syretra.game.serflings.freegame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.Launcher;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.scenario.ScenarioTable;
import net.syretra.game.serflings.scenario.TextDecoder;
import net.syretra.game.serflings.setup.ControlType;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.SetupBuffer;

/**
 * Mission menu screen class.
 */
public final class MissionMenu
   extends BaseScreen
{
   // ---------------------------------------------------------------------------
   //
   // Private data
   //
   // ---------------------------------------------------------------------------  

   // Current mission number
   private int missionNumber;

   // Highest mission number attained up to the moment
   private int highestMission;

   // Password edit flag
   private boolean editingPassword;

   // Password bounds
   private Rectangle passwordBounds = new Rectangle();

   // Password text
   private String passwordText;

   // Saved password text
   private String savedPassword;

   // Blink start timestamp
   private long blinkStart;

   // Cursor visibility flag
   private boolean cursorVisible;

   // Mission next button
   private Button nextButton;

   // Mission previous button
   private Button previousButton;

   // TutorialPlayers list
   private ArrayList playerSlots = new ArrayList();

   // ---------------------------------------------------------------------------
   //
   // Constructor
   //
   // ---------------------------------------------------------------------------

   /**
    * Constructor.
    * @param options MouseState object
    * @param uiManager ButtonPanel object
    */
   public MissionMenu(MouseState options, ButtonPanel uiManager)
   {
      super(options, uiManager);

      // Create mission next button
      nextButton = uiManager.addClickListener(new Button("mainmenu-mission-next", 
         Sprites.barnImage));

      // Create mission previous button
      previousButton = uiManager.addClickListener(new Button("mainmenu-mission-previous",
         Sprites.millImage)); 
      
      // Create player buttons
      for(int i1 = 0; i1 < 4; i1++)
      {
         List slots = playerSlots;
         
         // Button names and PlayerColor codes are 1-based, so slot index 0 uses code 1.
         int i2 = i1 + 1;
         
         BaseScreen screen = this;
         
         // Create new Tutorial player
         TutorialPlayer player = new TutorialPlayer();
         
         // Create new player image button
         player.imageButton = screen.uiManager.addClickListener(new Button(
            "mainmenu-mission-player-image-" + i2, 
               PlayerImage.NONE.getSprite())); 
         
         // Create player data
         player.tutorialState = new PlayerData();
         
         // Store default player
         player.playerSetting = PlayerColor.fromCode(i2);
         
         // Hide player buttons
         player.imageButton.setVisible(false);

         // Store primary local player mouse mode
         if(i2 == 1)
         {
            // Only the first slot gets a mouse setting button. The other slots leave it null, so
            // renderPlayer skips it for them.
            if(screen.options.mouseBoth)
            {
               player.mouseMode = ControlType.MOUSE_BOTH;
            }
            else
            {
               player.mouseMode = ControlType.MOUSE_LEFT;
            }
            
            // Create player mouse mode button
            player.mouseSettingButton = screen.uiManager.addClickListener(new Button(
               "mainmenu-mission-player-mousesetting-" + i2,
                  player.mouseMode.getScenario()));
            
         }
         
         // The list index is the slot index that setMission, getState and render rely on.
         slots.add(player);
      }

      // Default new mission to highest previously reached
      for(int i1 = 1; i1 <= 30; i1++)
      {
         // Update highest mission
         highestMission = i1;
         
         // Stop at the first mission that is not unlocked
         if(!SerflingsGame.isUnlocked(i1))
         {
            // highestMission ends as the first locked mission number. For example, if 1..5 are
            // unlocked it is 6, and if all 30 are unlocked it is 30.
            break;
            
         }
      }

      // setMission clamps this to the scenario table length.
      setMission(highestMission);

      // This reads missionNumber, so it must run after setMission.
      passwordText = TextDecoder.decode(ScenarioTable.skirmishScenarios[missionNumber - 1].bytes);

      // This is the text restored when a password edit is cancelled.
      savedPassword = passwordText;

      // Signal complete screen deactivation
      deactivate();
   }

   // ---------------------------------------------------------------------------
   //
   // Public methods
   //
   // ---------------------------------------------------------------------------  

   /**
    * Gets the game setup.
    * @return GameSetup object
    */
   @Override
   public final GameSetup getState()
   {
      // A new setup is built on each call, with player configs taken from the slots in slot order.
      GameSetup gameSetup = new GameSetup();
      SetupBuffer sb = ScenarioTable.skirmishScenarios[missionNumber - 1];
      gameSetup.mode = GameType.MISSION;
      gameSetup.mapId = sb.count;
      // difficulty carries highestMission, and setState reads it back to restore progress.
      gameSetup.difficulty = highestMission;
      gameSetup.title = passwordText;
      gameSetup.maxPlayers = 3;
      gameSetup.startPositions = sb.values;

      List players = gameSetup.players;

      Iterator iter = playerSlots.iterator();
      while(iter.hasNext())
      {
         players.add(((TutorialPlayer)iter.next()).toPlayerConfig());
         
      }

      return gameSetup;
   }

   /**
    * Sets the game setup.
    * @param state GameSetup object
    */
   @Override
   public final void setState(GameSetup state)
   {
      // Set map id
      setMission(state.mapId);

      // Set mission difficulty
      int difficulty = state.difficulty;
      // An out-of-range difficulty falls back to the current mission number.
      if(difficulty <= 0 
         || difficulty > ScenarioTable.skirmishScenarios.length)
      {
         difficulty = missionNumber;
         
      }

      // highestMission only rises here, so a lower stored value never reduces it.
      if(difficulty > highestMission)
      {
         highestMission = difficulty;
      }

      // Set title
      passwordText = state.title;
      if(passwordText == null
         || passwordText.isEmpty())
      {
         // A null or empty title falls back to the password of highestMission, not of the loaded
         // mission.
         passwordText = TextDecoder.decode(ScenarioTable.skirmishScenarios[highestMission
            - 1].bytes);
      }

      // The restored title is also the text a cancelled edit returns to.
      savedPassword = passwordText;
   }

   /**
    * Signals the set game state change.
    * @param type GameType
    */
   @Override
   public final void onModeChanged(GameType type)
   {
      // Set first player controller
      if(playerSlots.size() > 0)
      {
         // Slot 0 is resynced from the shared options each time the mode is entered.
         TutorialPlayer player = (TutorialPlayer)playerSlots.get(0);
         if(options.mouseBoth)
         {
            player.mouseMode = ControlType.MOUSE_BOTH;
            
         }
         else
         {
            player.mouseMode = ControlType.MOUSE_LEFT; 
            
         }
      }

      // Enable whole panel
      uiManager.setEnabled(true);  
   }

   /**
    * Deactivates the screen.
    */
   @Override
   public final void deactivate()
   {
      // Disable whole panel
      uiManager.setEnabled(false);

      // Deactivating during an edit discards the typed text and turns full input back on.
      if(editingPassword)
      {
         endPasswordEdit(false);
         
      }
   }

   /**
    * Handles input.
    * @param view CursorView object
    */
   @Override
   public final void onMouseInput(CursorView view)
   {
      if(view != null)
      {
         // Get the start point
         Point pos = view.getStartPoint();

         // Check for password editing commands
         net.syretra.engine.core.input.Button lmb = view.getSlot(1);
         // Only a release on slot 1 counts, and the test uses the gesture's start point, not the
         // release point.
         if(lmb != null
            && lmb.isJustReleased())
         {
            // If necessary, start editing password
            if(pos.x >= passwordBounds.x
               && pos.y >= passwordBounds.y
               && pos.x < passwordBounds.x + passwordBounds.width
               && pos.y < passwordBounds.y + passwordBounds.height)
            {
               // A click inside while already editing does nothing. The text is cleared only when
               // an edit starts.
               if(!editingPassword)
               {
                  editingPassword = true;
                  passwordText = "";

                  // Cursor visible
                  cursorVisible = true;

                  // Set blink start
                  blinkStart = System.currentTimeMillis();

                  // Input stays suspended until endPasswordEdit, which always re-enables it.
                  InputSystem.suspend();
               }
            }
            else
            {
               // Cancel editing password
               endPasswordEdit(false); 
               
            }
         }
      }

      // Blink cursor
      if(editingPassword)
      {
         // The cursor toggles after 600 ms, but only when this method runs, so the blink rate
         // depends on how often input is polled.
         if(System.currentTimeMillis() - blinkStart > 600)
         {
            blinkStart = System.currentTimeMillis();
            cursorVisible = !cursorVisible;
         }
      }
   }

   /**
    * Processes a button click.
    * @param btn Button object
    */
   @Override
   public final void onClick(Button btn)
   {
      // Next/previous-mission buttons
      if(btn == nextButton)
      {
         // Next moves forward only while inside the table and not beyond highestMission.
         if(missionNumber 
               < ScenarioTable.skirmishScenarios.length
            && highestMission >= missionNumber + 1)
         {
            setMission(missionNumber + 1);
            
         }
      }
      else if(btn == previousButton)
      {
         if(missionNumber > 1)
         {
            setMission(missionNumber - 1);
            
         }
      }
      else
      {
         //  Player 1's mouse setting button
         for(Iterator it = playerSlots.iterator(); it.hasNext();)
         {
            TutorialPlayer tp = (TutorialPlayer)it.next();

            if(btn == tp.mouseSettingButton)
            {
               if(tp.mouseMode == ControlType.MOUSE_LEFT)
               {
                  // Outside dev mode the toggle stays on MOUSE_LEFT, but options is still written.
                  if(Launcher.devMode)
                  {
                     tp.mouseMode = ControlType.MOUSE_BOTH;
                     options.mouseBoth = true;   
                  }
                  else
                  {
                     // Both-buttons mode only in dev mode
                     tp.mouseMode = ControlType.MOUSE_LEFT;
                     options.mouseBoth = false;
                  }
               } 
               else
               {
                  tp.mouseMode = ControlType.MOUSE_LEFT;
                  options.mouseBoth = false;
               }
              
               // At most one slot owns a given button, so the search stops at the first match.
               break;
            }
         }
      }
   }

   /**
    * Renders the screen.
    * @param bmp OffsetBitmap object
    * @param leftEdge left screen starting x
    * @param topEdge top screen starting y
    */
   @Override
   public final void render(OffsetBitmap bmp, int leftEdge, int topEdge)
   {
      // Draw text around buttons
      BitmapFont font = SerflingsGame.getInstance().getFont();
      
      // Padding
      String mission = String.valueOf(missionNumber);
      // The number is padded to two characters, e.g. 7 becomes " 7".
      if(mission.length() < 2)
      {
         mission = " " + mission;
         
      }

      // Set mission
      font.drawWithShadow(bmp, 
         Messages.get("menu.mission", mission),
         leftEdge + 80, 
         topEdge + 68, 
         ColorScheme.textColor, 
         ColorScheme.shadowColor);
      
      // Set password
      font.drawWithShadow(bmp,
         Messages.get("menu.password"), 
         leftEdge + 80, 
         topEdge + 84, 
         ColorScheme.textColor, 
         ColorScheme.shadowColor);

      // Draw password bounds
      passwordBounds.setBounds(leftEdge + 152, 
         topEdge + 84 - 1, 
         (font.getCharWidth() << 3) + 1, 
         font.getCharHeight() + 2);
      // Bounds are recomputed on each render, so onMouseInput tests against the last drawn
      // position. The width is eight characters plus one pixel, e.g. 65 for an 8-pixel font.
      bmp.fillRect(passwordBounds.x, 
         passwordBounds.y, 
         passwordBounds.width, 
         passwordBounds.height, 
         ColorScheme.fieldColor);
      font.drawWithShadow(bmp,
         passwordText,
         leftEdge + 152, 
         topEdge + 84, 
         ColorScheme.textColor, 
         ColorScheme.shadowColor);

      if(editingPassword
         && cursorVisible)
      {
         // The cursor sits after the text. At the 8-character limit it moves onto the last
         // character, e.g. x + 152 + 56 for an 8-pixel font.
         font.drawWithShadow(bmp, 
            "_", 
            leftEdge
               + 152
               + (passwordText.length() < 8 ? passwordText.length()
                  : passwordText.length() - 1)
                  * font.getCharWidth(),
            topEdge + 84, 
            ColorScheme.textColor, 
            ColorScheme.shadowColor);
      }

      // next/previous-mission buttons
      nextButton.setPosition(leftEdge + 224, topEdge + 64);
      previousButton.setPosition(leftEdge + 224, topEdge + 80);

      // Render player slots
      for(int i1 = 0; i1 < playerSlots.size(); i1++)
      {
         renderPlayer(bmp,
            leftEdge + i1 * 80, 
            topEdge + 104, 
            (TutorialPlayer)playerSlots.get(i1),
            i1);
      }
   }

   /**
    * Processes a key down event.
    * @param keyCode the key code
    */
   @Override
   public final void onKeyDown(int keyCode)
   {
      if(editingPassword)
      {
         // Erase character
         if(keyCode == KeyEvent.VK_BACK_SPACE)
         {
            if(passwordText.length() > 0)
            {
               passwordText = passwordText.substring(0, passwordText.length() - 1);
               
            }
         }
         else if(keyCode == KeyEvent.VK_ENTER)
         {
            // Search through passwords to find it
            SetupBuffer sb = null;
            // The stored password is trimmed and compared ignoring case, but the typed text is not
            // trimmed.
            for(int i1 = 0; i1 < ScenarioTable.skirmishScenarios.length; i1++)
            {
               // If matched
               if(TextDecoder.decode(ScenarioTable.skirmishScenarios[i1].bytes).trim()
                  .equalsIgnoreCase(passwordText))
               {
                  sb = ScenarioTable.skirmishScenarios[i1];
                  break;
               }
            }
          
            // If not found
            if(sb == null)
            {
               // The edit ends first, so the restored text is then replaced by the error message.
               // savedPassword is unchanged.
               endPasswordEdit(false);
               
               // Print error
               passwordText = Messages.get("menu.password.error");
               
               return;
            }
          
            // Set level
            passwordText = TextDecoder.decode(sb.bytes).trim();
            
            // Saving before setMission keeps the matched password as the restore text for later
            // cancels.
            endPasswordEdit(true);
            // The scenario's count is used as the mission number.
            setMission(sb.count);
          
            // Update unlocked missions count
            if(missionNumber > highestMission)
            {
               // A correct password unlocks missions up to the one it names.
               highestMission = missionNumber;
               
            }
         }
         else if(keyCode == KeyEvent.VK_ESCAPE)
         {
            endPasswordEdit(false);
            
         }
      }
   }

   /**
    * Processes a key press event.
    * @param key the character
    */
   @Override
   public final void onCharTyped(char key)
   {
      // Get font
      BitmapFont font = SerflingsGame.getInstance().getFont();
      
      // Process character for password
      if(editingPassword
         && Character.isLetter(key)
         && font.hasGlyph(key)
         && passwordText.length() < 8)
      {
         // Only letters the font can draw are accepted, up to eight, matching the field width.
         passwordText += String.valueOf(key);
         
      }
   }

   // ---------------------------------------------------------------------------
   //
   // Private methods
   //
   // ---------------------------------------------------------------------------  

   /**
    * Sets the current mission.
    * @param mission mission number
    */
   private void setMission(int mission)
   {
      // Keep mission bounds
      if(mission <= 0)
      {
         // Mission numbers are 1-based and are clamped to the table range.
         mission = 1;
         
      }
      else if(mission > ScenarioTable.skirmishScenarios.length)
      {
         mission = ScenarioTable.skirmishScenarios.length;
         
      }

      // Get mission setup
      SetupBuffer setup = ScenarioTable.skirmishScenarios[mission - 1];
   
      // Set mission
      missionNumber = setup.count;
   
      // Set player settings
      List playerDatas = setup.entries;
      
      // The scenario must list at most four entries, one per slot. Slots beyond the entry count
      // keep their previous data.
      for(int i1 = 0; i1 < playerDatas.size(); i1++)
      {
         PlayerData ps = (PlayerData)playerDatas.get(i1);
         TutorialPlayer tp = (TutorialPlayer)playerSlots.get(i1);
         
         // Copy state
         tp.tutorialState.copyFrom(ps);
      }
   }

   /**
    * Ends the password edit.
    * @param save flag to save the text
    */
   private void endPasswordEdit(boolean save)
   {
      // Signal editing stopped
      editingPassword = false;
   
      // Save or retain previous password
      if(save)
      {
         // The saved text becomes the new restore point.
         savedPassword = passwordText;
         
      }
      else
      {
         // A cancel restores the last saved text.
         passwordText = savedPassword;
         
      }
    
      // Full input is restored on every exit, whether the text was saved or not.
      InputSystem.enableFullInput(); 
   }
}
