/*
 * A box for editing a bookmark's name. OK passes the text to the reader's renameBookmark at the
 * stored index. Both OK and Back then return to the bookmarks list, which reloads.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits a bookmark name. showBookmarkRename sets index before the box is displayed.
 */
public final class TimeEditBox extends TextBox implements CommandListener {
   private ElsaRex app;
   private ReaderCanvas reader;

   int index;

   public TimeEditBox(ElsaRex app, ReaderCanvas reader) {
      super("", "", 60, TextField.ANY);
      this.app=app;
      this.reader=reader;
      setCommandListener(this);
      addCommand(new Command(Labels.okLabel, Command.OK, 1));
      addCommand(new Command(Labels.backLabel, Command.BACK, 99));
   }

   public final void commandAction(Command cmd, Displayable d) {
      if (cmd.getCommandType()==Command.OK) {
         reader.renameBookmark(index,this.getString());
      }

      // Reached on every command, so Back leaves without renaming and OK returns after renaming.
      app.showBookmarks();

   }

   
}
