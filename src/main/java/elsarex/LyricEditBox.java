/*
 * A text box that reads a search string and runs it through the reader, starting from the row set
 * by setIndex. A hit jumps to the reader at its current mode, and a miss shows a notice over this
 * box. Back returns to the main screen.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class LyricEditBox extends TextBox implements CommandListener {
   
   private ReaderCanvas reader;
   private ElsaRex app;

   private int index;
   
   public static int TYPE_NUMERIC=1;
   public static int TYPE_ANY=0;

   public LyricEditBox(ElsaRex app, ReaderCanvas reader) {
      super(Labels.enterTextTitle, "", 32, TextField.ANY);
      this.app=app;
      this.reader=reader;
      
      setCommandListener(this);
      addCommand(new Command(Labels.okLabel, Command.OK, 1));
      addCommand(new Command(Labels.backLabel, Command.BACK, 2));
   }

   public final void commandAction(Command cmd, Displayable d) {
      
      if (cmd.getCommandType()==Command.OK) {
         
         String title=this.getTitle();
         
         // searchText receives this box itself. The title is therefore captured before the search
         // and put back afterwards, whatever the outcome.
         if (this.reader.searchText(this,this.getString(),index)) {
            this.app.showReaderAtCurrent();
         } else {
            // The alert returns to this box, so the user can edit the text and search again.
            app.showAlert(Labels.notFoundMessage,this,AlertType.INFO);
         }
         
         this.setTitle(title);
      } else {
         app.resumeScreen();
      }
      
   }

   /**
    * Set by showBookSearch before each display, because the box is cached and reused.
    */
   public final void setIndex(int row) {
      index=row;
   }
}
