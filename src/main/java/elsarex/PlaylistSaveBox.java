/*
 * A text box for naming a playlist, used both to create one and to rename the one given through
 * setOriginalName. The typed name becomes the playlists folder plus the name plus ".pl", and is
 * checked and written in RecordStorage or the file system, depending on isRecordStoreUsed. Success
 * returns to a reloaded playlists screen, and failures show an alert over this box.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PlaylistSaveBox extends TextBox implements CommandListener {
   private PlayerScreen playerScreen;
   private ElsaRex app;
   private String playlistDir;

   private String originalName=null;

   public PlaylistSaveBox(ElsaRex app, PlayerScreen screen) {
      super(Labels.playlistNameTitle, "", 60, TextField.ANY);
      this.app=app;
      this.playerScreen=screen;
      setCommandListener(this);
      addCommand(new Command(Labels.okLabel, Command.OK, 1));
      addCommand(new Command(Labels.backLabel, Command.BACK, 99));
      // Fixed at construction, so every name is resolved against the folder as it was then.
      playlistDir=this.app.getPlaylistsPath();
   }

   public final void commandAction(Command cmd, Displayable d) {
      if (cmd.getCommandType()==Command.BACK) {
         // Back returns without reloading the files or moving the cursor.
         app.showPlaylists(false,false);
      }

      if (cmd.getCommandType()==Command.OK) {

         String name=this.getString();
         // name required
         if (name==null||name.equals("")) {
            app.showAlert(Labels.emptyNameMessage,this,AlertType.INFO);
            return;
         }
         // Example: typing "rock" gives playlistDir+"rock.pl".
         name=playlistDir+name+".pl";
         boolean exists;
         if (app.isRecordStoreUsed()) {
            exists=RecordStorage.hasPlaylist(name);
         } else {
            exists=FileUtils.isAccessible(name);
         }
         // reject duplicates
         if (exists) {
            app.showAlert(Labels.playlistExistsMessage,this,AlertType.ERROR);
            return;
         }
         // renaming or creating?
         if (originalName!=null&&!originalName.equals("")) {
            // rename
            String oldPath=playlistDir+originalName+".pl";
            boolean ok;
            if (app.isRecordStoreUsed()) {
               ok=RecordStorage.renamePlaylist(oldPath,name);
            } else {
               ok=FileUtils.renameFile(oldPath,name);
            }
            if (ok) {
               // follow if renaming the current playlist
               if (oldPath.equals(playerScreen.getPlaylistPath())) {
                  playerScreen.setPlaylistPath(name);
               }
               // Passing true reloads the files and moves the cursor, so the new name shows up in
               // the list.
               app.showPlaylists(true,true);
            } else {
               app.showAlert(Labels.renameFailedMessage,this,AlertType.ERROR);
            }
         } else {
            // create new
            boolean ok;
            if (app.isRecordStoreUsed()) {
               ok=RecordStorage.createPlaylist(name);
            } else {
               ok=FileUtils.createFile(name);
            }
            if (ok) {
               app.showPlaylists(true,true);
            } else {
               app.showAlert(Labels.createFailedMessage,this,AlertType.ERROR);
            }
         }
      }
   }

   /**
    * A null or empty name means create. A null name also leaves the text from the last use in the
    * box.
    */
   public final void setOriginalName(String name) {
      originalName=name;
      if (name!=null) {
         setString(name);
      }
   }
}
