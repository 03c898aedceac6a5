/*
 * Outcomes shown on the dialog's result page, each bundling a sprite id, an error flag and two
 * message keys. paintContent draws the sprite as the background, the title from titleKey and the
 * split lines of messageKey, and uses isError to shift the text down. All success entries share
 * one sprite and title key, and all error entries share another, so only the message key tells the
 * cases apart.
 */
package net.syretra.game.serflings.savegame.ui;

public enum SaveResult
{
  SAVE_SUCCESS(0, 1180, false, "window.savegame.success.title", "window.save.success.message"),
  LOAD_SUCCESS(1, 1180, false, "window.savegame.success.title", "window.load.success.message"),
  SAVE_ERROR_ARCHIVE(2, 1185, true, "window.savegame.error.title", "window.save.error.message.archive"),
  SAVE_ERROR_FILE(3, 1185, true, "window.savegame.error.title", "window.save.error.message.file"),
  LOAD_ERROR_FILE(4, 1185, true, "window.savegame.error.title", "window.load.error.message.file"),
  SAVE_ERROR_DISC(5, 1185, true, "window.savegame.error.title", "window.save.error.message.disc"),
  LOAD_ERROR_READ(6, 1185, true, "window.savegame.error.title", "window.load.error.message.read"),
  LOAD_ERROR_CONFIG(7, 1185, true, "window.savegame.error.title", "window.load.error.message.config");
  
  private int id;
  private int spriteId;
  private boolean isError;
  private String titleKey;
  private String messageKey;
  
  private SaveResult(int id, int spriteId, boolean isError, String titleKey, String messageKey)
  {
    this.id = id;
    this.spriteId = spriteId;
    this.isError = isError;
    this.titleKey = titleKey;
    this.messageKey = messageKey;
  }
  
  public final int getSpriteId()
  {
    return spriteId;
  }
  
  public final boolean isError()
  {
    return isError;
  }
  
  public final String getTitleKey()
  {
    return titleKey;
  }
  
  public final String getMessageKey()
  {
    return messageKey;
  }
}
