package net.syretra.game.serflings.freegame;

import net.syretra.image.OffsetBitmap;
import net.syretra.ui.widget.LayoutBox;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.gui.widget.ClickListener;
import net.syretra.gui.widget.Slider;
import net.syretra.gui.widget.SliderListener;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;

/**
 * Base screen abstract class.
 */
public abstract class BaseScreen
   implements ClickListener, SliderListener
{
   // ---------------------------------------------------------------------------
   //
   // Protected data
   //
   // ---------------------------------------------------------------------------

   // uiManager object
   protected ButtonPanel uiManager;

   // MouseState
   protected MouseState options;

   // ---------------------------------------------------------------------------
   //
   // Abstract methods
   //
   // ---------------------------------------------------------------------------

   /**
    * Gets the game setup.
    * @return GameSetup object
    */
   public abstract GameSetup getState();

   /**
    * Sets the game setup.
    * @param state GameSetup object
    */
   public abstract void setState(GameSetup state);

   /**
    * Signals the set game state change.
    * @param type GameType
    */
   public abstract void onModeChanged(GameType type);

   /**
    * Deactivates the screen.
    */
   public abstract void deactivate();

   /**
    * Handles input.
    * @param view CursorView object
    */
   public abstract void onMouseInput(CursorView view);

   /**
    * Processes a button click.
    * @param btn Button object
    */
   @Override
   public void onClick(Button btn)
   {
      // By default clicks are ignored, and subclasses override this to react.
      return;
      
   }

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
   public BaseScreen(MouseState options, ButtonPanel uiManager)
   {
      this.options = options;
      this.uiManager = uiManager;  
   }

   /**
    * Renders the screen.
    * @param bmp OffsetBitmap object
    * @param leftEdge left screen starting x
    * @param topEdge top screen starting y
    */
   public abstract void render(OffsetBitmap bmp, int leftEdge, int topEdge);

   /**
    * Checks the screen availability.
    * @return availability
    */
   public boolean isAvailable()
   {
      // Always true unless a subclass overrides it.
      return true;
   }

   /**
    * Connects to remote host; not supported here.
    */
   public void connect()
   {
      // Callers must expect this exception on any screen that does not override connect().
      throw new UnsupportedOperationException("Network not supported");
      
   }

   /**
    * Renders a player object.
    * @param bmp OffsetBitmap object
    * @param leftEdge left starting x
    * @param topEdge top starting y
    * @param player TutorialPlayer object
    * @param index player index
    */
   protected static void renderPlayer(
      OffsetBitmap bmp, 
      int leftEdge, 
      int topEdge, 
      TutorialPlayer player, 
      int index)
   {
      // Ensure passed object
      if(player == null)
      {
         // Nothing is drawn for a null slot, and its buttons keep their previous position and
         // enabled state.
         return;
         
      }

      // Define player data
      // This initialization is necessary to avoid NPE
      PlayerData playerData = player.tutorialState;
      // The fresh PlayerData is local and is not stored in the player. It only keeps the field
      // reads below from seeing null.
      if(playerData == null)
      {
         playerData = new PlayerData();
      }

      // Draw sky
      bmp.draw(Sprites.skyImage, leftEdge, topEdge);

      // Draw water
      bmp.draw(Sprites.waterImage, leftEdge, topEdge + 72);
      
      // Draw grass
      bmp.draw(Sprites.grassImage, leftEdge, topEdge + 8);
      
      // Draw rock
      bmp.draw(Sprites.rockImage, leftEdge + 40, topEdge + 8);
      
      // Draw road
      bmp.draw(Sprites.roadImage, leftEdge + 72, topEdge + 8);

      // Draw snow
      bmp.draw(Sprites.snowImage, leftEdge + 48, topEdge + 8);

      // Set Button initial image
      player.imageButton.setPosition(leftEdge + 8, topEdge + 8);
      if(playerData.kind == PlayerKind.NONE)
      {
         // An empty slot always shows the NONE image, whatever playerData.image holds.
         player.imageButton.setImage(PlayerImage.NONE.getSprite());
         
      }
      else
      {
         player.imageButton.setImage(playerData.image.getSprite());
         
      }

      // Position the extra button
      if(player.extraButton != null)
      {
         // The extra button is re-enabled on every render, so a disable elsewhere lasts only until
         // the next frame.
         player.extraButton.setEnabled(true);
         player.extraButton.setPosition(leftEdge + 40, topEdge + 8);
      }

      // Toggle button for non-human players other than the first
      if(player.nameButton != null)
      {

         // Slot 0 never gets the name button, even when its player is not human.
         if(playerData.kind != PlayerKind.HUMAN
            && index != 0)
         {
            player.nameButton.setEnabled(true);
            player.nameButton.setPosition(leftEdge + 48, topEdge + 8);
            // Frame 1 is used for an empty slot and frame 0 for any other non-human kind.
            player.nameButton.setImage(Sprites.catapultFrames[playerData.kind 
               == PlayerKind.NONE ? 1 : 0]);
         }
         else
         {
            // A disabled button keeps its last position.
            player.nameButton.setEnabled(false);
            
         }
      }

      // Mouse setting button only for human players
      if(player.mouseSettingButton != null)
      {
         // This requires both a mouse mode and a human player, so getScenario() is never called on
         // a null mouseMode.
         if(player.mouseMode != null
            && playerData.kind == PlayerKind.HUMAN)
         {
            player.mouseSettingButton.setEnabled(true);
            player.mouseSettingButton.setPosition(leftEdge + 48, topEdge + 8);
            player.mouseSettingButton.setImage(player.mouseMode.getScenario());
            
         }
         else
         {
            player.mouseSettingButton.setEnabled(false); 
            
         }
      }

      // Render player
      if(playerData.kind != PlayerKind.NONE)
      {
         // Draw level
         if(player.primarySelector == null)
         {
            // The bar is bottom-aligned in a 40-pixel column starting at topEdge + 28. For
            // example, level 10 gives y = topEdge + 58 and height 10, ending at topEdge + 68.
            // Values above 40 start above the column.
            bmp.fillRect(leftEdge + 58, 
               topEdge + 28 
               + (40 - playerData.level), 
               4, 
               playerData.level, 
               ColorScheme.levelColor);
            
         }
         else
         {
            LayoutBox selector = player.primarySelector;
            selector.setPosition(leftEdge + 58, topEdge + 28);
            // The selector is placed, laid out and painted every frame at the same spot the
            // fallback bar uses.
            selector.layout(0, 0, false);
            selector.paint(bmp);
         }

         // Draw strength
         if(player.secondarySelector == null)
         {
            // This is the same 40-pixel bottom-aligned bar as level, at x + 52.
            bmp.fillRect(leftEdge + 52, 
               topEdge + 28 
               + (40 - playerData.strength), 
               4, 
               playerData.strength, 
               ColorScheme.strengthColor);
         }
         else
         {
            LayoutBox selector = player.secondarySelector;
            selector.setPosition(leftEdge + 52, topEdge + 28);
            selector.layout(0, 0, false);
            selector.paint(bmp);
            
         }

         // Draw luck
         if(player.tertiarySelector == null)
         {
            // This is the same 40-pixel bottom-aligned bar as level, at x + 64.
            bmp.fillRect(leftEdge + 64, 
               topEdge + 28 
               + (40 - playerData.luck), 
               4, 
               playerData.luck, 
               ColorScheme.luckColor);
         }
         else
         {
            LayoutBox selector = player.tertiarySelector;
            selector.setPosition(leftEdge + 64, topEdge + 28);
            selector.layout(0, 0, false);
            selector.paint(bmp);
         }
      }
   }

   /**
    * Processes a key down event.
    * @param keyCode the key code
    */
   public void onKeyDown(int keyCode)
   {
      // By default key presses are ignored.
      return;
      
   }

   /**
    * Processes a key press event.
    * @param key the character
    */
   public void onCharTyped(char key)
   {
      // By default typed characters are ignored.
      return;
      
   }

   /**
    * Signals a slider change.
    * @param slider Slider object
    */
   @Override
   public void onSliderChange(Slider slider)
   {
      // By default slider changes are ignored.
      return;
      
   }
}
