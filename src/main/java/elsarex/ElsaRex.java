/*
 * The MIDlet's entry point and screen switcher. The constructor starts a PlayerThread, loads the
 * labels and user keys, and shows the splash. The static helpers initCanvas, startInitialScreen
 * and disposeSplash then build the shared navigator, reader and player, show the first main
 * screen, and release the splash. Every other screen is created on first use, cached in a field
 * and reused, so each show method only refreshes its content and makes it current. currentScreen
 * records the main screen for resumeScreen. Storage paths come from the SysFolder app properties,
 * which are resolved once and cached.
 */
package elsarex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class ElsaRex extends MIDlet {
   /**
    * Set by the constructor so the static quitApp can reach the running MIDlet. quitApp clears it
    * after shutdown.
    */
   private static ElsaRex instance;

   // UI
   ReaderCanvas reader;
   PlayerScreen playerScreen;
   LyricCanvas playlistEditor;
   PlaylistCanvas playlistsScreen;

   private TimeEditBox timeEditBox;
   private PlaylistSaveBox playlistSaveBox;
   private FileBrowser songBrowser;
   EbookBrowser bookBrowser;
   private MenuCanvas bookmarksScreen;
   private UrlInputBox urlBox;
   private SmsForm smsForm;
   private LineNumberForm lineNumberForm;
   private SettingsForm2 lyricsSettingsForm;
   private SelectionList clockOffsetList;
   private BlankCanvas blankScreen;
   private SettingsForm settingsForm;
   private LyricEditBox bookSearchBox;
   private SearchBox smsTextBox;
   private LanguageCanvas splashScreen;
   private MenuNavigator navigator;

   private Alert alert;
   /**
    * Holds the last splash, reader or player screen shown. Dialogs never set it, so resumeScreen,
    * and their Back commands that call it, return to that main screen.
    */
   private Displayable currentScreen;

   /**
    * Started in the constructor. disposeSplash drops this reference once the splash is no longer
    * needed.
    */
   private PlayerThread initThread;
   /**
    * Read only through isCanvasReady. It is set true only at the end of initCanvas.
    */
   private boolean canvasReady=false;

   private boolean languageChosen=false;
   /**
    * -1 means no language has been chosen yet. It is the value that selectLanguage compares the
    * first request against.
    */
   private int languageType=-1;

   // settings

   private boolean languageAsked;
   /**
    * Defaults to true. PlaylistSaveBox uses it to choose between RecordStorage and the file system
    * for playlist names.
    */
   private boolean recordStoreUsed=true;
   private boolean repeatMode;
   private boolean backlightKept;
   private boolean showNumbers;
   /**
    * Set by pauseApp and consumed by startApp, so the first startApp after construction does not
    * call resumeScreen.
    */
   private boolean paused=false;

   // system

   // primary sysfolder (set via SysFolder app property)
   private String sysFolder=null;
   // fallback sysfolder (set via SysFolder2 app property)
   private String sysFolder2=null;

   // App URL
   private static String downloadUrl="http://down2.ucweb.com/download.asp?f=PARTNER_ID&url=&title=";


   // midlet lifecycle

   public ElsaRex() {
      // Assigned before anything else so that quitApp works even while the rest of construction is
      // running.
      instance=this;

      initThread=new PlayerThread(this);
      // Set before start so the flag is already true when the thread begins.
      initThread.running=true;
      initThread.start();

      // load texts
      Labels.load();

      MenuNavigator.loadUserKeys(this);
      // The splash is current until startInitialScreen replaces it. Recording it as currentScreen
      // gives resumeScreen a target before any main screen exists.
      showSplash();
      currentScreen=splashScreen;
   }

   // called after the MIDlet is started and returns to an active state
   public void startApp() {
      System.out.println("startApp...");
      // MIDP calls startApp both at launch and after every pause, and only the resume case
      // restores the screen.
      if (paused) {
         System.out.println("resume...");
         resumeScreen();
         paused=false;
      }
   }

   // called from MIDP when the MIDlet is paused
   public void pauseApp() {
      System.out.println("pauseApp...");
      // The player may not exist yet if the MIDlet is paused before initCanvas has run.
      if (playerScreen!=null) {
         playerScreen.pauseMedia();
         System.out.println("media stop...");
      }
      paused=true;
   }

   // called from MIDP to destroy MIDlet
   public void destroyApp(boolean unconditional) {
      // Each screen that holds state saves it before its reference is dropped. Screens that were
      // never created are null and are skipped.
      if (reader!=null) {
         reader.saveState();
         reader=null;
      }
      if (playerScreen!=null) {
         playerScreen.release();
         playerScreen=null;
      }
      if (navigator!=null) {
         navigator.clearScreens();
         navigator=null;
      }
      if (splashScreen!=null) {
         splashScreen.saveLanguage();
         splashScreen=null;
      }
      if (songBrowser!=null) {
         songBrowser.saveLastPath();
         songBrowser=null;
      }
      if (bookBrowser!=null) {
         bookBrowser.saveLastPath();
         bookBrowser=null;
      }

      lineNumberForm=null;
      bookSearchBox=null;
      settingsForm=null;
      playlistEditor=null;
      playlistsScreen=null;
      smsForm=null;
      smsTextBox=null;
      navigator=null;
            
      playlistSaveBox=null;
   }

   /**
    * Only the player and reader screens react. Any other current screen ignores the call.
    */
   public final void showMenu(boolean flag) {
      if (currentScreen==playerScreen) {
         playerScreen.showMenu(flag);
      }
      if (currentScreen==reader) {
         reader.showMenu(flag);
      }
   }

   public final void refreshLyrics() {
      if (currentScreen==playerScreen) {
         playerScreen.refresh();
      }
      if (currentScreen==reader) {
         reader.showHelp();
      }
   }

   public static void quitApp() {
      // destroyApp is called explicitly because MIDP does not call it when the MIDlet ends itself
      // through notifyDestroyed.
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance=null;
      System.out.println("quitApp...");
   }

   /**
    * Needs initCanvas to have run first, because navigator and playerScreen are used without
    * null checks.
    */
   public final void showReader(int mode) {
      if (reader==null) {
         // Normally already built by initCanvas. This creates it lazily if not.
         reader=new ReaderCanvas(this, navigator);
      }
      Display.getDisplay(this).setCurrent(reader);
      navigator.setDisplayable(reader);
      // The mode is applied after the canvas becomes current and the navigator points at it.
      reader.setMode(mode);
      currentScreen=reader;
      // Leaving for the reader deactivates the player, which showPlayerScreen and resumeScreen
      // re-activate.
      playerScreen.deactivate();
      reader.resetHoldCounter();
   }

   public final void showReaderAtCurrent() {
      if (reader==null) {
         reader=new ReaderCanvas(this, navigator);
      }
      // The canvas's own mode is re-applied. This is the only difference from showReader.
      int mode=reader.getMode();
      Display.getDisplay(this).setCurrent(reader);
      navigator.setDisplayable(reader);
      reader.setMode(mode);
      currentScreen=reader;
      playerScreen.deactivate();
      reader.resetHoldCounter();
   }

   /**
    * reader must already exist, because clearLastKey is called on it unchecked.
    */
   public final void showPlayerScreen() {
      if (playerScreen==null) {
         playerScreen=new PlayerScreen(this, navigator);
      }
      Display.getDisplay(this).setCurrent(playerScreen);
      navigator.setDisplayable(playerScreen);
      currentScreen=playerScreen;
      // Activated after it becomes current. It is the counterpart of the deactivate calls made
      // when other screens open.
      playerScreen.activate();
      reader.clearLastKey();
   }

   public final void showBookSearch(int index) {
      if (bookSearchBox==null) {
         bookSearchBox=new LyricEditBox(this, reader);
      }
      // The box is cached, so the index is updated on every call rather than only at construction.
      bookSearchBox.setIndex(index);
      Display.getDisplay(this).setCurrent(bookSearchBox);
   }

   public final void showLineNumberForm() {
      if (lineNumberForm==null) {
         lineNumberForm=new LineNumberForm(this, reader);
      }
      Display.getDisplay(this).setCurrent(lineNumberForm);
      reader.clearLastKey();
   }

   public final void showPlaylistEditor(String filename) {
      if (playlistEditor==null) {
         playlistEditor=new LyricCanvas(this, playerScreen);
      }
      playlistEditor.setPlaylist(filename);
      Display.getDisplay(this).setCurrent(playlistEditor);
   }

   public final void showPlaylists(boolean loadFiles, boolean updateCursor) {
      if (playlistsScreen==null) {
         playlistsScreen=new PlaylistCanvas(this, playerScreen);
      }
      playlistsScreen.reload(loadFiles, updateCursor);
      Display.getDisplay(this).setCurrent(playlistsScreen);
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   public final void showPlaylistSave(String oldName) {
      if (playlistSaveBox==null) {
         playlistSaveBox=new PlaylistSaveBox(this, playerScreen);
      }
      playlistSaveBox.setOriginalName(oldName);
      Display.getDisplay(this).setCurrent(playlistSaveBox);
   }

   public final void showSmsText(String text) {
      if (smsTextBox==null) {
         smsTextBox=new SearchBox(this);
      }
      // When text is null the box keeps whatever string it held from its previous use.
      if (text!=null) {
         smsTextBox.setString(text);
      }
      Display.getDisplay(this).setCurrent(smsTextBox);
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   public final void showSmsForm(String text, String number) {
      if (smsForm==null) {
         smsForm=new SmsForm(this);
      }
      smsForm.setContent(text, number);
      Display.getDisplay(this).setCurrent(smsForm);
   }

   public final void showSettings() {
      if (settingsForm==null) {
         settingsForm=new SettingsForm(this, playerScreen, reader);
      }
      Display.getDisplay(this).setCurrent(settingsForm);
      // Settings are reloaded each time the form is shown, so the cached form reflects the current
      // values.
      settingsForm.loadSettings();
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   public final void showLyricsSettings() {
      if (lyricsSettingsForm==null) {
         lyricsSettingsForm=new SettingsForm2(this);
      }
      Display.getDisplay(this).setCurrent(lyricsSettingsForm);
      lyricsSettingsForm.loadSettings();
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   public final void showOffsetList() {
      if (clockOffsetList==null) {
         clockOffsetList=new SelectionList(this);
      }
      Display.getDisplay(this).setCurrent(clockOffsetList);
      // offset runs from -12 to +12. Entries 0 to 12 hold +0 to +12, and entries 13 to 24 hold -12
      // to -1.
      int offset=ReaderCanvas.getTimeOffset();
      clockOffsetList.setTitle(Labels.timeOffsetTitle+" - "+ReaderCanvas.currentTimeText());
      // negative offsets are listed after the positive ones
      clockOffsetList.setSelectedIndex(offset>=0 ? offset : offset+25, true);
      for (int i=0; i<=12; i++) {
         // Entry i shows the clock shifted by +i, for example i=5 gives the time plus five with
         // "(+5)".
         clockOffsetList.set(i, ReaderCanvas.formatClock(i)+"(+"+i+")", null);
      }
      for (int i=13; i<=24; i++) {
         // Entry i stands for offset i-25, for example i=13 is -12 and i=24 is -1. This matches
         // the offset+25 selection, where offset -2 selects index 23, labelled "(-2)".
         clockOffsetList.set(i, ReaderCanvas.formatClock(i-25)+"(-"+(25-i)+")", null);
      }
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   public final void showBlankScreen() {
      if (blankScreen==null) {
         blankScreen=new BlankCanvas(this);
      }
      Display.getDisplay(this).setCurrent(blankScreen);
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   /**
    * Clearing the displayable must follow showReader, because that call sets it to
    * reader.
    */
   public final void showHome() {
      showReader(1);
      navigator.setDisplayable(null);
   }

   public final void showAlert(String msg, Displayable next, AlertType type) {
      if (alert==null) {
         // The alert is built once. Its type is still reset on every call, because the first type
         // is fixed only at construction.
         alert=new Alert(Labels.alertTitle,"",null,type);
      }
      alert.setString(msg);
      alert.setType(type);
      // After three seconds the display moves on to next, which is currentScreen or the dialog
      // that raised the alert.
      alert.setTimeout(3000);
      Display.getDisplay(this).setCurrent(alert, next);
   }

   private void showSplash() {
      if (splashScreen==null) {
         splashScreen=new LanguageCanvas(this);
      }
      Display.getDisplay(this).setCurrent(splashScreen);
   }

   /**
    * Re-activates the player, or resets the reader's hold counter, to match what
    * showPlayerScreen and showReader do.
    */
   public final void resumeScreen() {
      // return to the previous screen
      if (currentScreen!=null) {
         Display.getDisplay(this).setCurrent(currentScreen);
      }

      if (currentScreen==playerScreen) {
         playerScreen.activate();
      }
      if (currentScreen==reader) {
         reader.resetHoldCounter();
      }
   }

   // song and book browsers

   public final void showSongBrowser(Displayable parent) {
      if (songBrowser==null) {
         // The parent is passed at construction and set again on each call, because the cached
         // browser may be opened from a different screen.
         songBrowser=new FileBrowser(this, parent);
      }
      // update parent link for callback
      songBrowser.setParentScreen(parent);
      Display.getDisplay(this).setCurrent(songBrowser);
   }

   public final void showBookBrowser() {
      if (bookBrowser==null) {
         bookBrowser=new EbookBrowser(this, reader);
      }
      Display.getDisplay(this).setCurrent(bookBrowser);
   }

   // the clock on the splash screen

   public final void showClock(int phase) {
      showSplash();
      // The splash is made current first, then activated for the given phase and repainted.
      splashScreen.activate(phase);
      splashScreen.repaint(); // a paint before activate drew nothing
   }

   // bookmarks

   public final void showBookmarks() {
      if (bookmarksScreen==null) {
         bookmarksScreen=new MenuCanvas(this, reader);
      }
      Display.getDisplay(this).setCurrent(bookmarksScreen);
      // Reloaded on every show, so bookmarks added or renamed since the last visit appear.
      bookmarksScreen.reload();
      playerScreen.deactivate();
      reader.clearLastKey();
   }

   public final void showBookmarkRename(int index, String text) {
      if (timeEditBox==null) {
         timeEditBox=new TimeEditBox(this, reader);
      }
      // Written straight into the box's field. TimeEditBox reads it when OK is pressed.
      timeEditBox.index=index;
      if (text!=null) {
         timeEditBox.setString(text);
      }
      Display.getDisplay(this).setCurrent(timeEditBox);
   }

   public final void showUrlBox() {
      if (urlBox==null) {
         urlBox=new UrlInputBox(this);
      }
      Display.getDisplay(this).setCurrent(urlBox);
   }

   // language

   public final void setLanguageType(int type) {
      languageType=type;
      languageChosen=true;
   }

   /**
    * Repeating the previous type without flag just resumes. Anything else shows a notice over
    * currentScreen. languageType starts at -1, so the first call alerts unless type is -1.
    */
   public final void selectLanguage(int type, boolean flag) {
      // Example: with languageType 2, selectLanguage(2,false) just resumes, while
      // selectLanguage(3,false) or selectLanguage(2,true) shows the notice.
      if ((type==languageType)&&(!flag)) {
         resumeScreen();
      } else {
         showAlert(Labels.languageNotice, currentScreen, AlertType.INFO);
      }
      // Recorded after the comparison, so the next call compares against this type.
      setLanguageType(type);
   }

   public final int getLanguageType() {
      return languageType;
   }

   // system folders

   private String resolveSysFolder() {
      // Resolved once and cached. A missing or empty property falls back to
      // FileUtils.getDefaultRoot. A trailing slash is ensured, so "/e/data" becomes "/e/data/".
      if (sysFolder==null) {
         String path=getAppProperty("SysFolder");
         // empty means not configured
         if (path==null||path.equals("")) {
            path=FileUtils.getDefaultRoot();
         }
         if (!path.endsWith("/")) {
            path+="/";
         }
         sysFolder=path;
         System.out.println("SysFolder = "+sysFolder);
      }
      return sysFolder;
   }
   private String resolveSysFolder2() {
      // Same scheme as resolveSysFolder, but read from SysFolder2 and falling back to
      // FileUtils.getPreferredRoot.
      if (sysFolder2==null) {
         String path=getAppProperty("SysFolder2");
         if (path==null||path.equals("")) {
            path=FileUtils.getPreferredRoot();
         }
         if (!path.endsWith("/")) {
            path+="/";
         }
         this.sysFolder2=path;
         System.out.println("SysFolder2 = "+sysFolder2);
      }
      return sysFolder2;
   }

   // directory paths

   public final String getPlaylistsPath() {
      // Example: with sysFolder "/e/", this gives "/e/elsarex/playlists/". PlaylistSaveBox appends
      // a name and ".pl" to it.
      return resolveSysFolder()+"elsarex/playlists/";
   }
   public final String getDefaultPlaylistPath() {
      return resolveSysFolder()+"elsarex/playlists/default.pl";
   }
   public final String getLyricsPath() {
      return resolveSysFolder()+"elsarex/lyrics/";
   }
   /**
    * The Alt paths use the fallback folder, so lyrics and skins can be found in a second location.
    */
   public final String getAltLyricsPath() {
      return resolveSysFolder2()+"elsarex/lyrics/";
   }
   public final String getSkinsPath() {
      return resolveSysFolder()+"elsarex/skins/";
   }
   public final String getAltSkinsPath() {
      return resolveSysFolder2()+"elsarex/skins/";
   }
   public final String getBookmarksPath() {
      return resolveSysFolder()+"elsarex/bookmarks/";
   }
   public final void initStorage() {
      // create default folder tree
      FileUtils.createDefaultFolders(resolveSysFolder());
   }

   // flags

   public final boolean isRecordStoreUsed() {
      return recordStoreUsed;
   }

   public final void setRecordStoreUsed(boolean flag) {
      recordStoreUsed=flag;
   }

   public final void openDownloadPage() {
      try {
         // downloadUrl is the static default until initCanvas replaces it with MenuNavigator's
         // value. A failed request is only printed.
         platformRequest(downloadUrl);
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }
   }

   public final boolean isLanguageAsked() {
      return languageAsked;
   }

   public final void setLanguageAsked(boolean flag) {
      languageAsked=flag;
   }

   public final boolean isRepeatMode() {
      return repeatMode;
   }

   public final void setRepeatMode(boolean flag) {
      repeatMode=flag;
   }

   public final boolean isBacklightKept() {
      return backlightKept;
   }

   public final void setBacklightKept(boolean flag) {
      backlightKept=flag;
      // Also forwarded to LanguageCanvas's static setting.
      LanguageCanvas.setBacklightKept(flag);
   }

   public final boolean isShowNumbers() {
      return showNumbers;
   }

   public final void setShowNumbers(boolean flag) {
      showNumbers=flag;
      // Only browsers that already exist are updated here.
      if (bookBrowser!=null) {
         bookBrowser.setNumbered(flag);
      }
      if (songBrowser!=null) {
         songBrowser.setNumbered(flag);
      }
   }

   public final String formatBarTitle(int index) {
      // The one-based index is appended only when showNumbers is false, for example index 4 adds
      // "[5]". When it is true, only the time text is returned.
      return ReaderCanvas.currentTimeText()+(showNumbers ? "" : "["+(index+1)+"]");
   }

   // static accessors

   static boolean isLanguageChosen(ElsaRex instance) {
      return instance.languageChosen;
   }

   static boolean isCanvasReady(ElsaRex instance) {
      return instance.canvasReady;
   }

   /**
    * navigator comes first because both canvases take it. setScreens and the shared file store
    * need both canvases. canvasReady is set last, so it reports true only once every field is
    * assigned.
    */
   static void initCanvas(ElsaRex instance) {
      instance.navigator = new MenuNavigator(instance);
      instance.reader = new ReaderCanvas(instance, instance.navigator);
      instance.playerScreen = new PlayerScreen(instance, instance.navigator);
      instance.reader.setFileStore(instance.playerScreen.getFileStore());
      instance.navigator.setScreens(instance.playerScreen, instance.reader);
      downloadUrl=MenuNavigator.downloadUrl;
      instance.canvasReady=true;
      System.out.println("initCanvas finished...");
   }

   static void startInitialScreen(ElsaRex instance) {
      // The reader opens in mode 0 when Defaults is ready, and the player screen otherwise. Both
      // paths need initCanvas to have built the reader and the player.
      if (Defaults.isReady()) {
         instance.showReader(0);
      } else {
         instance.showPlayerScreen();
      }
   }

   static void disposeSplash(ElsaRex instance) {
      // The splash field stays set, so a later showClock reuses the same LanguageCanvas.
      instance.initThread=null;
      instance.splashScreen.releaseResources();
   }
}
