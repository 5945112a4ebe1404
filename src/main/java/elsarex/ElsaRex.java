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

/**
 * MIDlet entry point. Each screen is created on its first show and reused after that. The one
 * static instance lets quitApp reach the running MIDlet.
 */
public class ElsaRex extends MIDlet {
   private static ElsaRex instance;

   // UI
   ReaderCanvas mainCanvas;
   PlayerScreen playerScreen;
   LyricCanvas inputScreen;
   PlaylistCanvas optionsScreen;

   private TimeEditBox timeEditBox;
   private PlaylistSaveBox playlistSaveBox;
   private FileBrowser overlayScreen;
   EbookBrowser listScreen;
   private MenuCanvas settingsScreen;
   private UrlInputBox aboutScreen;
   private SmsForm messageScreen;
   private LineNumberForm infoScreen;
   private SettingsForm2 helpScreen;
   private SelectionList offsetScreen;
   private BlankCanvas fontScreen;
   private SettingsForm playlistScreen;
   private LyricEditBox textInputBox;
   private SearchBox searchBox;
   private LanguageCanvas splashScreen;
   private MenuNavigator screenManager;

   private Alert alert;
   /**
    * Holds the last splash, lyric or player screen shown. Dialogs never set it, so resumeScreen,
    * and their Back commands that call it, return to that main screen.
    */
   private Displayable currentScreen;

   private PlayerThread initThread;
   private boolean canvasReady=false;

   private boolean selectionPending=false;
   private int pendingIndex=-1;

   // settings

   private boolean wideMode;
   private boolean lyricsEnabled=true;
   private boolean repeatMode;
   private boolean loopMode;
   private boolean showNumbers;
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
      // Assigned first so that quitApp can reach this MIDlet from any point after construction.
      instance=this;

      initThread=new PlayerThread(this);
      // Set before start() so the flag is already true when the thread begins.
      initThread.running=true;
      initThread.start();

      // load texts
      Labels.load();

      MenuNavigator.loadUserKeys(this);
      showSplash();
      // A pause during splash resumes back to the splash.
      currentScreen=splashScreen;
   }

   // called after the MIDlet is started and returns to an active state
   public void startApp() {
      System.out.println("startApp...");
      // startApp also runs on the first start. Only a resume after pauseApp restores the screen.
      if (paused) {
         System.out.println("resume...");
         resumeScreen();
         paused=false;
      }
   }

   // called from MIDP when the MIDlet is paused
   public void pauseApp() {
      System.out.println("pauseApp...");
      // playerScreen stays null until initCanvas or showPlayerScreen creates it, so a pause during
      // splash skips the media stop.
      if (playerScreen!=null) {
         playerScreen.stopMedia();
         System.out.println("media stop...");
      }
      // Makes the next startApp act as a resume.
      paused=true;
   }

   // called from MIDP to destroy MIDlet
   public void destroyApp(boolean unconditional) {
      // Every screen is null-checked because it may never have been created. Each one saves its
      // state before its reference is dropped.
      if (mainCanvas!=null) {
         mainCanvas.saveState();
         mainCanvas=null;
      }
      if (playerScreen!=null) {
         playerScreen.release();
         playerScreen=null;
      }
      if (screenManager!=null) {
         screenManager.clearScreens();
         screenManager=null;
      }
      if (splashScreen!=null) {
         splashScreen.saveLanguage();
         splashScreen=null;
      }
      // Both browsers are cast to FileBrowser2, so FileBrowser and EbookBrowser must be subtypes
      // of it.
      if (overlayScreen!=null) {
         ((FileBrowser2) overlayScreen).saveLastPath();
         overlayScreen=null;
      }
      if (listScreen!=null) {
         ((FileBrowser2) listScreen).saveLastPath();
         listScreen=null;
      }

      // These screens are dropped without saving anything.
      infoScreen=null;
      textInputBox=null;
      playlistScreen=null;
      inputScreen=null;
      optionsScreen=null;
      messageScreen=null;
      searchBox=null;
      screenManager=null;
            
      playlistSaveBox=null;
   }

   /**
    * Only the player and lyric screens react. Any other current screen ignores the call.
    */
   public final void notifyVisibility(boolean flag) {
      if (currentScreen==playerScreen) {
         playerScreen.notifyVisibility(flag);
      }
      if (currentScreen==mainCanvas) {
         mainCanvas.showMenu(flag);
      }
   }

   public final void refreshLyrics() {
      if (currentScreen==playerScreen) {
         playerScreen.refresh();
      }
      if (currentScreen==mainCanvas) {
         mainCanvas.showHelp();
      }
   }

   /**
    * Call at most once. instance is null afterwards, so a second call throws NullPointerException.
    */
   public static void quitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance=null;
      System.out.println("quitApp...");
   }

   /**
    * Needs initCanvas to have run first, because screenManager and playerScreen are used without
    * null checks.
    */
   public final void showLyricScreen(int mode) {
      if (mainCanvas==null) {
         mainCanvas=new ReaderCanvas(this, screenManager);
      }
      Display.getDisplay(this).setCurrent(mainCanvas);
      screenManager.setDisplayable(mainCanvas);
      mainCanvas.setMode(mode);
      currentScreen=mainCanvas;
      playerScreen.deactivate();
      mainCanvas.resetHoldCounter();
   }

   public final void showLyricScreenAtCurrent() {
      if (mainCanvas==null) {
         mainCanvas=new ReaderCanvas(this, screenManager);
      }
      // The canvas's own mode is re-applied. This is the only difference from showLyricScreen.
      int mode=mainCanvas.getMode();
      Display.getDisplay(this).setCurrent(mainCanvas);
      screenManager.setDisplayable(mainCanvas);
      mainCanvas.setMode(mode);
      currentScreen=mainCanvas;
      playerScreen.deactivate();
      mainCanvas.resetHoldCounter();
   }

   /**
    * mainCanvas must already exist, because clearLastKey is called on it unchecked.
    */
   public final void showPlayerScreen() {
      if (playerScreen==null) {
         playerScreen=new PlayerScreen(this, screenManager);
      }
      Display.getDisplay(this).setCurrent(playerScreen);
      screenManager.setDisplayable(playerScreen);
      currentScreen=playerScreen;
      playerScreen.activate();
      mainCanvas.clearLastKey();
   }

   /**
    * Dialogs leave currentScreen unchanged, so a pause while a dialog is open resumes to the main
    * screen beneath it.
    */
   public final void showTextInput(int index) {
      if (textInputBox==null) {
         textInputBox=new LyricEditBox(this, mainCanvas);
      }
      textInputBox.setIndex(index);
      Display.getDisplay(this).setCurrent(textInputBox);
   }

   public final void showInfo() {
      if (infoScreen==null) {
         infoScreen=new LineNumberForm(this, mainCanvas);
      }
      Display.getDisplay(this).setCurrent(infoScreen);
      mainCanvas.clearLastKey();
   }

   public final void showInputScreen(String filename) {
      if (inputScreen==null) {
         inputScreen=new LyricCanvas(this, playerScreen);
      }
      inputScreen.setCurrentFile(filename);
      Display.getDisplay(this).setCurrent(inputScreen);
   }

   public final void showOptions(boolean flag1, boolean flag2) {
      if (optionsScreen==null) {
         optionsScreen=new PlaylistCanvas(this, playerScreen);
      }
      optionsScreen.reload(flag1, flag2);
      Display.getDisplay(this).setCurrent(optionsScreen);
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   public final void showPlaylistSave(String oldName) {
      if (playlistSaveBox==null) {
         playlistSaveBox=new PlaylistSaveBox(this, playerScreen);
      }
      playlistSaveBox.setOriginalName(oldName);
      Display.getDisplay(this).setCurrent(playlistSaveBox);
   }

   public final void showSearchBox(String text) {
      if (searchBox==null) {
         searchBox=new SearchBox(this);
      }
      if (text!=null) {
         searchBox.setString(text);
      }
      Display.getDisplay(this).setCurrent(searchBox);
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   public final void showMessage(String msg, String title) {
      if (messageScreen==null) {
         messageScreen=new SmsForm(this);
      }
      messageScreen.setContent(msg, title);
      Display.getDisplay(this).setCurrent(messageScreen);
   }

   public final void showPlaylists() {
      if (playlistScreen==null) {
         playlistScreen=new SettingsForm(this, playerScreen, mainCanvas);
      }
      Display.getDisplay(this).setCurrent(playlistScreen);
      playlistScreen.loadSettings();
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   public final void showHelp() {
      if (helpScreen==null) {
         helpScreen=new SettingsForm2(this);
      }
      Display.getDisplay(this).setCurrent(helpScreen);
      helpScreen.loadSettings();
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   /**
    * Builds 25 entries. Indexes 0 to 12 hold offsets +0 to +12, and indexes 13 to 24 hold -12 to
    * -1. Example: offset -3 maps to index 22, labelled "(-3)".
    */
   public final void showOffsetList() {
      if (offsetScreen==null) {
         offsetScreen=new SelectionList(this);
      }
      Display.getDisplay(this).setCurrent(offsetScreen);
      SelectionList xList=offsetScreen;
      int offset=ReaderCanvas.getTimeOffset();
      xList.setTitle(Labels.timeOffsetTitle+" - "+ReaderCanvas.currentTimeText());
      // negative offsets are listed after the positive ones
      xList.setSelectedIndex(offset>=0 ? offset : offset+25, true);
      for (int i=0; i<=12; i++) {
         xList.set(i, ReaderCanvas.formatClock(i)+"(+"+i+")", null);
      }
      for (int i=13; i<=24; i++) {
         xList.set(i, ReaderCanvas.formatClock(i-25)+"(-"+(25-i)+")", null);
      }
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   public final void showFontScreen() {
      if (fontScreen==null) {
         fontScreen=new BlankCanvas(this);
      }
      Display.getDisplay(this).setCurrent(fontScreen);
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   /**
    * Clearing the displayable must follow showLyricScreen, because that call sets it to
    * mainCanvas.
    */
   public final void showHome() {
      showLyricScreen(1);
      screenManager.setDisplayable((Displayable)null);
   }

   /**
    * One Alert is reused. The type passed here applies only at creation, so setType refreshes it
    * on every call. After 3 seconds the display moves to next, which must be a non-null, non-Alert
    * screen.
    */
   public final void showAlert(String msg, Displayable next, AlertType type) {
      if (alert==null) {
         alert=new Alert(Labels.alertTitle,"",null,type);
      }
      alert.setString(msg);
      alert.setType(type);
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
    * Re-activates the player, or resets the lyric canvas hold counter, to match what
    * showPlayerScreen and showLyricScreen do.
    */
   public final void resumeScreen() {
      // return to the previous screen
      if (currentScreen!=null) {
         Display.getDisplay(this).setCurrent(currentScreen);
      }

      if (currentScreen==playerScreen) {
         playerScreen.activate();
      }
      if (currentScreen==mainCanvas) {
         mainCanvas.resetHoldCounter();
      }
   }

   // overlay browser and ebook list

   public final void showOverlay(Displayable parent) {
      // The browser is built with the first caller. The parent is re-set on every call so
      // callbacks reach the latest caller.
      if (overlayScreen==null) {
         overlayScreen=new FileBrowser(this, parent);
      }
      // update parent link for callback
      ((FileBrowser2) overlayScreen).setParentScreen(parent);
      Display.getDisplay(this).setCurrent(overlayScreen);
   }

   public final void showListScreen() {
      if (listScreen==null) {
         listScreen=new EbookBrowser(this, mainCanvas);
      }
      Display.getDisplay(this).setCurrent(listScreen);
   }

   // splash loading indicator

   public final void showSplashProgress(int progress) {
      showSplash();
      splashScreen.activate(progress);
      splashScreen.repaint(); // a paint before activate drew nothing
   }

   // settings screen

   public final void showSettingsScreen() {
      if (settingsScreen==null) {
         settingsScreen=new MenuCanvas(this, mainCanvas);
      }
      Display.getDisplay(this).setCurrent(settingsScreen);
      settingsScreen.reload();
      playerScreen.deactivate();
      mainCanvas.clearLastKey();
   }

   public final void showTimeEdit(int index, String text) {
      if (timeEditBox==null) {
         timeEditBox=new TimeEditBox(this, mainCanvas);
      }
      timeEditBox.index=index;
      if (text!=null) {
         timeEditBox.setString(text);
      }
      Display.getDisplay(this).setCurrent(timeEditBox);
   }

   public final void showAbout() {
      if (aboutScreen==null) {
         aboutScreen=new UrlInputBox(this);
      }
      Display.getDisplay(this).setCurrent(aboutScreen);
   }

   // selection management

   public final void setPendingIndex(int index) {
      pendingIndex=index;
      selectionPending=true;
   }

   /**
    * Repeating the previous index without flag just resumes. Anything else shows a notice over
    * currentScreen. pendingIndex starts at -1, so the first call alerts unless index is -1.
    */
   public final void selectItem(int index, boolean flag) {
      if ((index==pendingIndex)&&(!flag)) {
         resumeScreen();
      } else {
         showAlert(Labels.selectionNotice, currentScreen, AlertType.INFO);
      }
      // Recorded after the comparison, so the next call compares against this index.
      setPendingIndex(index);
   }

   public final int getPendingIndex() {
      return pendingIndex;
   }

   // system folders

   private String resolveSysFolder() {
      if (sysFolder==null) {
         String path=((MIDlet) this).getAppProperty("SysFolder");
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
   /**
    * Same rules, using SysFolder2 and the preferred root. Only the alternate lyrics and skins
    * paths use it.
    */
   private String resolveSysFolder2() {
      if (sysFolder2==null) {
         String path=((MIDlet) this).getAppProperty("SysFolder2");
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
      return resolveSysFolder()+"elsarex/playlists/";
   }
   public final String getDefaultPlaylistPath() {
      return resolveSysFolder()+"elsarex/playlists/default.pl";
   }
   public final String getLyricsPath() {
      return resolveSysFolder()+"elsarex/lyrics/";
   }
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
   /**
    * Only the primary folder tree is created. The SysFolder2 folders are not.
    */
   public final void initStorage() {
      // create default folder tree
      FileUtils.createDefaultFolders(resolveSysFolder());
   }

   // flags

   public final boolean isLyricsEnabled() {
      return lyricsEnabled;
   }

   public final void setLyricsEnabled(boolean flag) {
      lyricsEnabled=flag;
   }

   /**
    * A failed platform request is only logged. The current screen stays as it is.
    */
   public final void openDownloadPage() {
      try {
         platformRequest(downloadUrl);
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }
   }

   public final boolean isWideMode() {
      return wideMode;
   }

   public final void setWideMode(boolean flag) {
      wideMode=flag;
   }

   public final boolean isRepeatMode() {
      return repeatMode;
   }

   public final void setRepeatMode(boolean flag) {
      repeatMode=flag;
   }

   public final boolean isLoopMode() {
      return loopMode;
   }

   public final void setLoopMode(boolean flag) {
      loopMode=flag;
      LanguageCanvas.setAnimating(flag);
   }

   public final boolean isShowNumbers() {
      return showNumbers;
   }

   /**
    * Only browsers that already exist are updated.
    */
   public final void setShowNumbers(boolean flag) {
      showNumbers=flag;
      if (listScreen!=null) {
         ((FileBrowser2) listScreen).setNumbered(flag);
      }
      if (overlayScreen!=null) {
         ((FileBrowser2) overlayScreen).setNumbered(flag);
      }
   }

   /**
    * The 1-based number appears only when showNumbers is false. Example: index 0 gives "[1]".
    */
   public final String formatLyricTitle(int index) {
      return ReaderCanvas.currentTimeText()+(showNumbers ? "" : "["+(index+1)+"]");
   }

   // static accessors

   static boolean isSelectionPending(ElsaRex instance) {
      return instance.selectionPending;
   }

   static boolean isCanvasReady(ElsaRex instance) {
      return instance.canvasReady;
   }

   /**
    * screenManager comes first because both canvases take it. setScreens and the shared paginator
    * need both canvases. canvasReady is set last, so it reports true only once every field is
    * assigned.
    */
   static void initCanvas(ElsaRex instance) {
      instance.screenManager = new MenuNavigator(instance);
      instance.mainCanvas = new ReaderCanvas(instance, instance.screenManager);
      instance.playerScreen = new PlayerScreen(instance, instance.screenManager);
      instance.mainCanvas.setPaginator(instance.playerScreen.getPaginator());
      instance.screenManager.setScreens(instance.playerScreen, instance.mainCanvas);
      // Replaces the static default URL for the rest of the run.
      downloadUrl=MenuNavigator.url;
      instance.canvasReady=true;
      System.out.println("initCanvas finished...");
   }

   /**
    * Requires initCanvas first, since each branch uses both canvases.
    */
   static void startInitialScreen(ElsaRex instance) {
      if (Defaults.isReady()) {
         instance.showLyricScreen(0);
      } else {
         instance.showPlayerScreen();
      }
   }

   /**
    * Only the thread reference is dropped. The splash object stays, with its resources released,
    * and showSplash reuses it.
    */
   static void disposeSplash(ElsaRex instance) {
      instance.initThread=null;
      instance.splashScreen.releaseResources();
   }
}
