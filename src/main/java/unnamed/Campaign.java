/*
 * Runs the seven-stage campaign: setLevel fixes the citizen, money and deadline targets for stages
 * 0 to 6, and stage 6 draws random targets and one of several random maps. loadLevel reads that
 * stage's lakes and fixed buildings from a resource file into a TileMap, and showBriefing lists
 * the goals in the shared Dialog. checkResult compares Game.population, Game.money and Game.year
 * with the targets, and once it shows a result, closing that dialog calls onMenuClosed, which
 * advances the stage on a win and restarts the game. writeState and readState save and restore the
 * stage with any random targets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class Campaign implements DialogListener {
   /**
    * Ends one stage's block in a level file; the skip loop counts these, so no coordinate or value
    * byte inside a block may equal 127.
    */
   public static byte END_MARK = 127;
   public static byte LEVEL_MARK = 126;
   /**
    * One-shot override: the next checkResult call on a stage below 7 treats the stage as won and
    * clears the flag.
    */
   public static boolean victoryForced = false;
   /**
    * Highest stage reached; onMenuClosed and updateMaxLevel only ever raise it.
    */
   public byte maxLevel;
   /**
    * Which block of /levels_random.dat stage 6 uses; it is saved with the random targets so a
    * reload rebuilds the same map.
    */
   private byte randomMap;
   public byte level = 0;
   private Dialog dialog = new Dialog(this);
   private boolean won;
   private boolean finished = false;
   private int requiredMoney;
   private int requiredCitizens;
   /**
    * setLevel sets this to Integer.MAX_VALUE for stages without a deadline, so the year test in
    * checkResult can never end those stages.
    */
   private int deadlineYear;

   /**
    * Block layout: (y, x, lake value) triples up to LEVEL_MARK, then (y, x) pairs up to END_MARK,
    * each pair placing building kind 22 at tiles[y][x]. Stage 6 reads block randomMap of the
    * random file, and other stages read block level of the main file; for example, stage 2 first
    * skips two END_MARK-terminated blocks.
    */
   public final void loadLevel(TileMap map) {
      if(this.level < 7) {
         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.level == 6?"/levels_random.dat":"/levels.dat"));
            if(this.level > 0) {
               // skip the blocks of all preceding levels
               byte b = this.level == 6?this.randomMap:this.level;
               while(b > 0) {
                  while(stream.readByte() != END_MARK) {
                     ;
                  }

                  --b;
               }
            }

            byte y;
            while((y = stream.readByte()) != LEVEL_MARK) {
               byte x = stream.readByte();
               byte c = stream.readByte();
               map.tiles[y][x].setLake(c);
            }

            while((y = stream.readByte()) != END_MARK) {
               map.tiles[y][stream.readByte()].setBuilding(Building.create((byte)22));
            }

            stream.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Returns a per-stage constant that grows with the stage; stages 5 and 6 and any value outside
    * 0 to 4 share the last one.
    */
   public final int getLevelCap() {
      switch(this.level) {
      case 0:
         return 1073579200;
      case 1:
         return 1073587420;
      case 2:
         return 1073587965;
      case 3:
         return 1073735421;
      case 4:
         return 1073735679;
      default:
         return 1073741823;
      }
   }

   /**
    * Meant for repeated calls: won and finished are recomputed from the live totals each time, so
    * nothing shows until the targets are met, the deadline year has passed, or victoryForced is
    * set. Example: stage 2 in 1971 with 3000 citizens but 1400$ gives won false and finished true,
    * so the failure dialog appears.
    */
   public final void checkResult() {
      if(this.level < 7) {
         this.won = Game.population >= this.requiredCitizens && Game.money >= this.requiredMoney;
         this.finished = this.won || Game.year > this.deadlineYear;
         if(this.finished || victoryForced) {
            if(victoryForced) {
               victoryForced = false;
               this.won = true;
               this.finished = true;
            }

            this.dialog.setItemCount(6);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem(this.won?"You are victorious!":"You failed!", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            if(this.won) {
               this.dialog.addTextItem("You can continue", null, 0);
               this.dialog.addTextItem("to next campaign.", null, 0);
            } else {
               this.dialog.addTextItem("Play this campaign", null, 0);
               this.dialog.addTextItem("once more.", null, 0);
            }

            // The bold font stays loaded until onMenuClosed switches back to plain.
            Dialog.loadFont(Font.STYLE_BOLD);
            if(this.won) {
               this.dialog.setIcon("/icons/scr_victory_" + (Game.randomInt(3) + 1) + ".png", 0);
            } else {
               this.dialog.setIcon("/icons/scr_lose.png", 15208978);
            }

            Game.instance.ticking = false;
            this.dialog.layout();
         }
      }
   }

   /**
    * Format: the stage byte, then, only for stage 6, requiredMoney, requiredCitizens and
    * deadlineYear as ints and randomMap as a byte; readState must read them in the same order.
    */
   public final void writeState(DataOutputStream dataOutputStream) throws IOException {
      dataOutputStream.writeByte(this.level);
      if(this.level == 6) {
         dataOutputStream.writeInt(this.requiredMoney);
         dataOutputStream.writeInt(this.requiredCitizens);
         dataOutputStream.writeInt(this.deadlineYear);
         dataOutputStream.writeByte(this.randomMap);
      }

   }

   public final void readState(DataInputStream dataInputStream) throws IOException {
      // setLevel runs first so the fixed stages get their targets; for stage 6 it rolls random
      // ones, which the stored values below then replace.
      this.setLevel(dataInputStream.readByte());
      if(this.level == 6) {
         this.requiredMoney = dataInputStream.readInt();
         this.requiredCitizens = dataInputStream.readInt();
         this.deadlineYear = dataInputStream.readInt();
         this.randomMap = dataInputStream.readByte();
      }

   }

   /**
    * Dialog callback that ignores the briefing's closing, because finished is only true after
    * checkResult has shown a result.
    */
   public final void onMenuClosed(Dialog dlg) {
      if(this.finished) {
         if(this.won) {
            // setLevel ignores 7, so a win on stage 6 keeps stage 6 and its current random
            // targets.
            this.setLevel(this.level + 1);
            if(this.level > this.maxLevel) {
               this.maxLevel = this.level;
            }
         }

         // Cleared before the restart so a later dialog closing does not advance the stage again.
         this.won = false;
         this.finished = false;
         Dialog.loadFont(Font.STYLE_PLAIN);
         // The old game is stopped before newGame builds the next stage, which is then left
         // paused.
         Game.instance.stopGame();
         Game.instance.newGame();
         Game.instance.pauseGame();
      }

   }

   /**
    * The fixed stages show prewritten text that matches setLevel's numbers, and stage 6 builds its
    * lines from the rolled targets. Years count from 1950: the texts for stages 2 and 4 match
    * their deadlines of 1970 and 2000, and a deadline of 2015 shows "in 65 years".
    */
   public final void showBriefing() {
      if(this.level < 7) {
         this.dialog.setIcon(null, 13223098);
         switch(this.level) {
         case 0:
            this.dialog.setItemCount(2);
            this.dialog.addTextItem("Build village with:", null, 0);
            this.dialog.addTextItem("1500 citizens", null, 0);
            break;
         case 1:
            this.dialog.setItemCount(8);
            this.dialog.addTextItem("Build small town with:", null, 0);
            this.dialog.addTextItem("2500 citizens", null, 0);
            this.dialog.addTextItem("and earn 1200$", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem("New buildings:", null, 0);
            this.dialog.addTextItem("Bus station", null, 0);
            this.dialog.addTextItem("Police station", null, 0);
            this.dialog.addTextItem("Fire station", null, 0);
            break;
         case 2:
            this.dialog.setItemCount(9);
            this.dialog.addTextItem("Build town with:", null, 0);
            this.dialog.addTextItem("3000 citizens", null, 0);
            this.dialog.addTextItem("and earn 1500$", null, 0);
            this.dialog.addTextItem("in 20 years", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem("New buildings:", null, 0);
            this.dialog.addTextItem("Coal pow.plant", null, 0);
            this.dialog.addTextItem("Incinerator", null, 0);
            this.dialog.addTextItem("School", null, 0);
            break;
         case 3:
            this.dialog.setItemCount(7);
            this.dialog.addTextItem("Build big town with:", null, 0);
            this.dialog.addTextItem("4000 citizens", null, 0);
            this.dialog.addTextItem("and earn 1500$", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem("New buildings:", null, 0);
            this.dialog.addTextItem("Pond", null, 0);
            this.dialog.addTextItem("Highway", null, 0);
            break;
         case 4:
            this.dialog.setItemCount(8);
            this.dialog.addTextItem("Build city with:", null, 0);
            this.dialog.addTextItem("5000 citizens", null, 0);
            this.dialog.addTextItem("and earn 1800$", null, 0);
            this.dialog.addTextItem("in 50 years", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem("New buildings:", null, 0);
            this.dialog.addTextItem("Atomic pow.plant", null, 0);
            this.dialog.addTextItem("Hospital", null, 0);
            break;
         case 5:
            this.dialog.setItemCount(7);
            this.dialog.addTextItem("Build capital with:", null, 0);
            this.dialog.addTextItem("10000 citizens", null, 0);
            this.dialog.addTextItem("and earn 2000$", null, 0);
            this.dialog.addTextItem(" ", null, 0);
            this.dialog.addTextItem("New buildings:", null, 0);
            this.dialog.addTextItem("Railways", null, 0);
            this.dialog.addTextItem("Train station", null, 0);
            break;
         case 6:
            this.dialog.setItemCount(4);
            this.dialog.addTextItem("Build capital with:", null, 0);
            this.dialog.addTextItem(String.valueOf(this.requiredCitizens).concat(" citizens"), null, 0);
            this.dialog.addTextItem("and earn ".concat(String.valueOf(this.requiredMoney)).concat("$"), null, 0);
            this.dialog.addTextItem("in ".concat(String.valueOf(this.deadlineYear - 1950)).concat(" years"), null, 0);
         }

         this.dialog.layout();
         System.gc();
      }

   }

   /**
    * Values outside 0 to 6 are ignored, leaving the stage and targets unchanged. The deadline is
    * reset first, so only stages 2, 4 and 6 end up with one.
    */
   public final void setLevel(int level) {
      if(level >= 0 && level < 7) {
         this.level = (byte)level;
         this.deadlineYear = 2147483647;
         switch(level) {
         case 0:
            this.requiredCitizens = 1500;
            this.requiredMoney = 0;
            break;
         case 1:
            this.requiredCitizens = 2500;
            this.requiredMoney = 1200;
            break;
         case 2:
            this.requiredCitizens = 3000;
            this.requiredMoney = 1500;
            this.deadlineYear = 1970;
            break;
         case 3:
            this.requiredCitizens = 4000;
            this.requiredMoney = 1500;
            break;
         case 4:
            this.requiredCitizens = 5000;
            this.requiredMoney = 1800;
            this.deadlineYear = 2000;
            break;
         case 5:
            this.requiredCitizens = 10000;
            this.requiredMoney = 2000;
            break;
         case 6:
            // Adds Game.randomInt results to fixed bases and picks which random-file block
            // loadLevel will read.
            this.requiredCitizens = 11000 + Game.randomInt(4000);
            this.requiredMoney = 2000 + Game.randomInt(1000);
            this.deadlineYear = 2010 + Game.randomInt(10);
            this.randomMap = (byte)Game.randomInt(4);
         }
      }

   }

   public final void updateMaxLevel(int level) {
      if(level > this.maxLevel) {
         this.maxLevel = (byte)level;
      }

   }
}
