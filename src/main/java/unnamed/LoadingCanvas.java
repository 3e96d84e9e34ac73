/*
 * Startup screen: paint shows a logo, then a splash image with a progress bar while run loads game
 * resources on a background thread, and then the main menu. The showLogo and loading flags, which
 * only run changes after construction, choose what paint draws. refresh pushes each progress step
 * to the screen at once. Before the menu appears, run reads the saved stage and music setting from
 * the record store; keys go to the help pager when it is visible, otherwise to the menu.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class LoadingCanvas extends FullCanvas implements Runnable {
   private Screen mainMenu;
   private Image splashImage;
   private Image logoImage;
   private MIDlet midlet;
   private boolean loading;
   private boolean showLogo;
   private boolean showUrl;
   private int centerX;
   private int progress = 0;

   public LoadingCanvas(MIDlet midlet) {
      this.midlet = midlet;
      // The sound override is raised only while the menu screen is built.
      MenuItem.soundOverride = true;
      this.mainMenu = new Screen((byte)2, true);
      MenuItem.soundOverride = false;
      this.centerX = this.getWidth() / 2;
      this.showLogo = true;
      this.loading = false;
      CityCanvas.screenWidth = this.getWidth();
      CityCanvas.displayHeight = this.getHeight();
      this.showUrl = true;
      this.logoImage = Game.loadImage("/icons/logo1.png");
   }

   public final void keyPressed(int keyCode) {
      if(Game.helpPager.visible) {
         Game.helpPager.handleEvent(CityCanvas.keyToAction(keyCode, this));
      } else {
         this.mainMenu.handleEvent(CityCanvas.keyToAction(keyCode, this));
      }

      System.gc();
      this.serviceRepaints();
      this.repaint();
   }

   public final void paint(Graphics g) {
      if(this.showLogo) {
         // -1 sets every colour bit, giving a white background.
         g.setColor(-1);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.drawImage(this.logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
         if(this.showUrl) {
            g.setColor(16414236);
            g.drawString("www.studio.example", this.getWidth() / 2, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.drawImage(this.splashImage, this.centerX, 0, Graphics.TOP | Graphics.HCENTER);
         if(this.loading) {
            g.setColor(16414236);
            // The frame is 100 pixels wide and the fill width is progress itself, so progress 50
            // fills half of it.
            g.fillRect(this.centerX - 50, this.getHeight() - 30, this.progress, 10);
            g.setColor(7105644);
            g.drawRect(this.centerX - 50, this.getHeight() - 30, 100, 10);
         } else {
            this.mainMenu.paint(g);
            if(Game.helpPager.visible) {
               Game.helpPager.paint(g);
            }
         }
      }

   }

   /**
    * serviceRepaints after repaint waits until the paint is done, so each progress step is drawn
    * before the next load begins.
    */
   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void resetMenu() {
      this.mainMenu.hide();
   }

   public final void run() {
      try {
         this.splashImage = Game.loadImage("/icons/splash.png");
         System.gc();
         // The logo stays up while the splash loads and then for three more seconds.
         Thread.sleep(3000L);
      } catch (Exception e) {
         ;
      }

      this.showLogo = false;
      this.loading = true;
      this.logoImage = null;
      Cell.loadImages();
      this.progress = 25;
      this.refresh();
      Car.loadCarImage();
      Station.loadTrainImage();
      this.progress = 50;
      this.refresh();
      Dialog.loadImages();
      this.progress = 80;
      this.refresh();
      Building.loadIcons();
      this.progress = 100;
      this.refresh();

      try {
         // false means the store is not created; a missing store throws into the outer catch,
         // which turns music on and disables loading.
         RecordStore store = RecordStore.openRecordStore("saveStorage", false);

         try {
            if(store.getNumRecords() > 0) {
               // Record 1 holds the saved stage in byte 0 and a music flag in byte 1.
               Game.campaign.setLevel(store.getRecord(1)[0]);
               if(store.getRecord(1)[1] > 0) {
                  Game.setMusicEnabled(true);
               }
            } else {
               Game.setMusicEnabled(true);
            }
         } catch (Exception e) {
            ;
         }

         // Loading is offered only when the store holds exactly two records.
         MenuItem.loadItem.enabled = store.getNumRecords() == 2;
         store.closeRecordStore();
      } catch (Exception e) {
         Game.setMusicEnabled(true);
         MenuItem.loadItem.enabled = false;
      }

      this.loading = false;
      this.refresh();
      Game.playTrack((byte)3);
   }

   public final void start() {
      Display.getDisplay(this.midlet).setCurrent(this);
      // The loader thread starts only during the logo phase, at minimum priority; later calls just
      // show the canvas again.
      if(this.showLogo) {
         Thread th;
         (th = new Thread(this)).setPriority(1);
         th.start();
      }

   }
}
