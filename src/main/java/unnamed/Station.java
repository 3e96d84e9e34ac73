/*
 * Animates a two-car train along connected track tiles. Station() makes a leading car of kind 10
 * with a trailing partner of kind 11 on the same random side, and checkPath spawns one on a
 * neighbouring kind-10 tile and raises busy. placeOn fills seven frames of offsets for entering a
 * tile and leaving it by a chosen exit. The leader's animateIncome steps both cars, moves them on
 * at frame 7, places the partner after a short delay and pays 5$ once a kind-12 tile borders the
 * track; detach tears down the leader and then its partner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Station extends Car {
   /**
    * Raised when checkPath spawns a train and cleared when a leading car is detached.
    */
   public static boolean busy = false;
   private static Image trainImage;
   private Settlement tile;
   /**
    * Three-step x offsets (ORIGIN) and y offsets (ALT) across half a tile; the first index picks
    * the sign pattern, and entering frames use them in reverse order.
    */
   private static final byte[][] ORIGIN_OFFSETS = new byte[][]{{(byte)6, (byte)10, (byte)14}, {(byte)-2, (byte)-6, (byte)-10}};
   private static final byte[][] ALT_OFFSETS = new byte[][]{{(byte)6, (byte)8, (byte)10}, {(byte)2, (byte)0, (byte)-2}};
   private byte delay;
   private byte frame2;
   private byte nextDir;
   private Station partner;
   private boolean removed = false;

   private Station(byte type, byte side) {
      this.type = type;
      this.delay = (byte)(type == 11?0:6);
      this.nextDir = -1;
      if(side == 0) {
         // Side 0 asks for a random ±12; the public constructor passes the leader's value to the
         // partner so both use the same side.
         side = (byte)(Game.randomInt(100) > 50?12:-12);
      }

      this.height = 16;
      this.width = 24;

      for(byte i = 0; i < 7; ++i) {
         this.offsets[i][2] = side;
      }

   }

   /**
    * Starts a 13-step countdown when a kind-12 tile borders the tile being entered, and copies it
    * to the partner.
    */
   private void checkNeighbors(Settlement tile) {
      this.timer = 0;
      if(tile.leftNeighbor != null && tile.leftNeighbor.type == 12) {
         this.timer = 13;
      } else if(tile.rightNeighbor != null && tile.rightNeighbor.type == 12) {
         this.timer = 13;
      } else if(tile.bottomNeighbor != null && tile.bottomNeighbor.type == 12) {
         this.timer = 13;
      } else if(tile.topNeighbor != null && tile.topNeighbor.type == 12) {
         this.timer = 13;
      }

      if(this.partner != null) {
         this.partner.timer = this.timer;
      }

   }

   /**
    * Checks the neighbours in the order left, right, bottom, top and uses the first kind-10 tile;
    * a tile with no connection bits gets no train.
    */
   public static final void checkPath(Building tile) {
      Settlement t = null;
      if(tile.leftNeighbor != null && tile.leftNeighbor.type == 10) {
         t = (Settlement)tile.leftNeighbor;
      } else if(tile.rightNeighbor != null && tile.rightNeighbor.type == 10) {
         t = (Settlement)tile.rightNeighbor;
      } else if(tile.bottomNeighbor != null && tile.bottomNeighbor.type == 10) {
         t = (Settlement)tile.bottomNeighbor;
      } else if(tile.topNeighbor != null && tile.topNeighbor.type == 10) {
         t = (Settlement)tile.topNeighbor;
      }

      if(t != null && t.connectionMask > 0) {
         busy = true;
         (new Station()).placeOn(t, (byte)0);
      }

   }

   public Station() {
      this((byte)10, (byte)0);
      this.partner = new Station((byte)11, this.offsets[0][2]);
   }

   /**
    * The argument is the exit bit plus the entry bit that placeOn left in offsets[3][0], so each
    * case is one pair of sides; entry 1 and exit 2 give 3. Only the middle frame 3 changes, and
    * other sums keep placeOn's values.
    */
   private void setSideOffsets(byte direction) {
      switch(direction) {
      case 3:
         this.offsets[3][0] = 2;
         this.offsets[3][1] = 4;
         return;
      case 5:
         this.offsets[3][0] = 2;
         this.offsets[3][1] = 2;
         return;
      case 6:
         this.offsets[3][0] = -2;
         this.offsets[3][1] = 2;
         return;
      case 9:
         this.offsets[3][0] = 6;
         this.offsets[3][1] = 2;
         return;
      case 10:
         this.offsets[3][0] = 2;
         this.offsets[3][1] = 6;
         return;
      case 12:
         this.offsets[3][0] = 2;
         this.offsets[3][1] = 4;
         return;
      default:
      }
   }

   public static final void loadTrainImage() {
      trainImage = Game.loadImage("/icons/train.png");
   }

   public final void update(ClipGraphics graphics, int x, int y, Settlement tile, boolean skipAnimation) {
      this.frame2 = (byte)(this.frame < 7?this.frame:6);
      this.x = x + this.offsets[this.frame2][0];
      this.y = y + this.offsets[this.frame2][1];
      // The clip is fixed on the car's box before the image is shifted by the side and row
      // offsets, so the box shows another part of the train image; row values step by 16, the car
      // height.
      graphics.setClip(this.x - this.width / 2, this.y - this.height, this.width, this.height);
      this.x += this.offsets[this.frame2][2];
      this.y += this.offsets[this.frame2][3];
      graphics.drawBottomCenter(trainImage, this.x, this.y);
      // Only a leader steps itself, and its partner is stepped through the leader's call.
      if(!skipAnimation) {
         if(this.type == 10) {
            this.animateIncome(graphics, x, y);
         }

         if(this.partner != null) {
            this.partner.animateIncome(graphics, x, y);
         }
      }

      if(this.next != null) {
         this.next.update(graphics, x, y, tile, skipAnimation);
      }

   }

   public final void placeOn(Settlement dst, byte from) {
      this.tile = dst;
      this.frame = 0;
      dst.addCar(this);
      // With no entry side given, the entry comes from opposite(connectionMask) on a valid turn;
      // otherwise it is the first connected side in the order 1, 8, 4, 2.
      if(from <= 0) {
         if(isValidTurn(dst.connectionMask)) {
            from = opposite(dst.connectionMask);
         }

         if(from == 0) {
            if((dst.connectionMask & 1) > 0) {
               from = 1;
            } else if((dst.connectionMask & 8) > 0) {
               from = 8;
            } else if((dst.connectionMask & 4) > 0) {
               from = 4;
            } else {
               from = 2;
            }
         }
      }

      byte ty = 0;
      byte[] xo = ORIGIN_OFFSETS[0];
      byte[] yo = ALT_OFFSETS[0];
      // Sides 1 and 2 select row values 48 or 16, and sides 4 and 8 select 32 or 0; the leader's
      // value is always 32 more than its partner's.
      switch(from) {
      case 1:
         ty = (byte)(this.type == 10?48:16);
         yo = ALT_OFFSETS[1];
         break;
      case 2:
         ty = (byte)(this.type == 10?48:16);
         xo = ORIGIN_OFFSETS[1];
         break;
      case 4:
         ty = (byte)(this.type == 10?32:0);
         xo = ORIGIN_OFFSETS[1];
         yo = ALT_OFFSETS[1];
         break;
      case 8:
         ty = (byte)(this.type == 10?32:0);
      }

      // offsets[3][0] holds the entry bit only until setSideOffsets reads it below.
      this.offsets[0][0] = xo[2];
      this.offsets[1][0] = xo[1];
      this.offsets[2][0] = xo[0];
      this.offsets[3][0] = from;
      this.offsets[0][1] = yo[2];
      this.offsets[1][1] = yo[1];
      this.offsets[2][1] = yo[0];
      this.offsets[3][1] = 0;
      this.offsets[0][3] = ty;
      this.offsets[1][3] = ty;
      this.offsets[2][3] = ty;
      this.offsets[3][3] = ty;
      byte direction;
      if(!dst.isCrossing && !isValidTurn(dst.connectionMask)) {
         if(this.type != 10 && this.nextDir >= 0) {
            direction = this.nextDir;
            this.nextDir = -1;
         } else {
            // Removing the entry bit leaves the other exits. For example, mask 11 entered from 1
            // leaves 10, so the loop draws bits until it hits 2 or 8; the tile needs another
            // connection for the draw to stop.
            direction = (byte)(dst.connectionMask - from);

            // pick a random exit among the remaining connections
            byte toCheck;
            for(toCheck = (byte)(1 << Game.randomInt(4)); (direction & toCheck) == 0; toCheck = (byte)(1 << Game.randomInt(4))) {
               ;
            }

            direction = toCheck;
            if(this.partner != null) {
               this.partner.nextDir = toCheck;
            }
         }
      } else {
         direction = opposite(from);
      }

      this.setSideOffsets((byte)(direction + this.offsets[3][0]));
      this.cell = dst.findNeighbor(direction);
      // Only a kind-10 tile, or a crossing of kind 8, is kept as the next tile; otherwise cell is
      // null and at frame 7 the car turns back on its own tile.
      if(this.cell != null && this.cell.type != 10 && (!this.cell.isCrossing || this.cell.type != 8)) {
         this.cell = null;
      }

      this.direction = direction;
      switch(direction) {
      case 1:
         ty = (byte)(this.type == 10?48:16);
         xo = ORIGIN_OFFSETS[0];
         yo = ALT_OFFSETS[1];
         break;
      case 2:
         ty = (byte)(this.type == 10?48:16);
         xo = ORIGIN_OFFSETS[1];
         yo = ALT_OFFSETS[0];
         break;
      case 4:
         ty = (byte)(this.type == 10?32:0);
         xo = ORIGIN_OFFSETS[1];
         yo = ALT_OFFSETS[1];
         break;
      case 8:
         ty = (byte)(this.type == 10?32:0);
         xo = ORIGIN_OFFSETS[0];
         yo = ALT_OFFSETS[0];
      }

      this.offsets[4][0] = xo[0];
      this.offsets[5][0] = xo[1];
      this.offsets[6][0] = xo[2];
      this.offsets[4][1] = yo[0];
      this.offsets[5][1] = yo[1];
      this.offsets[6][1] = yo[2];
      this.offsets[4][3] = ty;
      this.offsets[5][3] = ty;
      this.offsets[6][3] = ty;
   }

   public final void detach() {
      // The removed flag makes repeated calls do nothing more. The partner is still visited each
      // time, and since it was built without a partner, the recursion ends there.
      if(!this.removed) {
         this.removed = true;
         super.detach();
         if(this.type == 10) {
            busy = false;
         } else if(this.tile != null) {
            this.tile.removeCar(this);
         }

         this.tile = null;
      }

      if(this.partner != null) {
         this.partner.detach();
      }

   }

   private void animateIncome(ClipGraphics graphics, int x, int y) {
      // Countdown: values 12 to 10 fall through so the train keeps moving; 9 to 1 draw a +5$ label
      // rising one pixel per step (4 up at 9, 12 up at 1); and 0 pays the leader's 5$ and removes
      // the car.
      if(this.timer > 0) {
         if(--this.timer == 0) {
            if(this.type == 10) {
               Game.money += 5;
               CityCanvas.repaintAll = true;
            }

            this.tile.removeCar(this);
            this.detach();
            return;
         } else if(this.timer < 10) {
            graphics.graphics.setColor(16380559);
            graphics.graphics.setFont(Dialog.font);
            y -= 13 - this.timer;
            graphics.setClip(x - 15, y - 20, 30, 20);
            graphics.graphics.drawString("+5$", x, y, Graphics.BOTTOM | Graphics.HCENTER);
            return;
         }
      }

      if(this.type == 10) {
         if(this.partner != null && this.partner.removed && !this.removed) {
            this.tile.removeCar(this);
            this.detach();
            return;
         }

         ++this.frame;
         if(this.partner != null && this.partner.frame < 7) {
            ++this.partner.frame;
         }
      }

      // At frame 7 the car hands its trailing cars to the tile. It then enters the next tile from
      // opposite(direction), or, with no next tile, re-enters its own tile from the side it was
      // leaving.
      if(this.frame == 7) {
         this.tile.removeCar(this);
         if(this.next != null) {
            this.tile.addCar(this.next);
            this.next.update(graphics, x, y, this.tile, true);
            this.next = null;
         }

         if(this.cell != null && this.cell.tile != null) {
            this.checkNeighbors(this.cell);
            this.placeOn(this.cell, opposite(this.direction));
         } else {
            this.placeOn(this.tile, this.direction);
         }
      }

      // The leader's delay reaches 1 after five calls, and the partner is then placed on the
      // leader's current tile with a fresh entry choice.
      if(this.delay > 0 && --this.delay == 1) {
         this.partner.placeOn(this.tile, (byte)0);
      }

   }
}
