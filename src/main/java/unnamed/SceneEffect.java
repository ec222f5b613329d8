/*
 * Loads and runs scripted scene effects. The constructor reads a type code and that type's
 * parameters from a DataInputStream into a few shared fields, and each run method reads those same
 * fields under its own meaning. The run methods draw straight to GameScreen.instance's Graphics
 * and canvas, flushing and sleeping between frames, so each one blocks until its animation ends.
 * Several fill screenPixels with a translucent ARGB colour and draw it repeatedly to tint or fade
 * the view. Static helpers refill the party, show a key-dismissed message page and animate the
 * title clouds.
 */
package unnamed;

import current.Hero;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class SceneEffect extends ScreenEffects {
   /**
    * Milliseconds slept between scroll steps; it is read from the stream only for type 28.
    */
   private int scrollDelay;
   String imageName;
   /**
    * Generic parameter slots whose meaning depends on the run method that reads them: width is a
    * view width in scrollImage, a red component in fadeIn and a frame interval in shakeScreen.
    */
   boolean flag;
   int count;
   int width;
   int height;
   int x;
   int y;

   /**
    * Reads only the fields the given type needs. If a read throws, the trace is printed and the
    * fields not yet read keep their defaults of 0, false or null.
    */
   SceneEffect(DataInputStream stream, byte type) {
      // The type code is kept in the inherited type field.
      super.type = type;
      // Each case's read order is the stream layout for that type. Several types share a layout
      // (7, 26 and 27 all read count, width, height, x, y), so the type code alone decides which
      // run method's meaning applies.
      switch(type) {
      case 4:
         try {
            imageName = stream.readUTF();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 5:
         try {
            flag = stream.readBoolean();
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 6:
         try {
            count = stream.readInt();
            flag = stream.readBoolean();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 7:
         try {
            count = stream.readInt();
            width = stream.readInt();
            height = stream.readInt();
            x = stream.readInt();
            y = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 8:
         try {
            count = stream.readInt();
            flag = stream.readBoolean();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      // These listed codes, and any code with no case of its own, carry no parameters and read
      // nothing.
      case 9:
      case 10:
      case 11:
      case 14:
      case 20:
      case 29:
      case 30:
      case 32:
      case 33:
      case 34:
      case 37:
      case 38:
      default:
         return;
      case 12:
         try {
            count = stream.readInt();
            imageName = stream.readUTF();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 13:
         try {
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 15:
         try {
            count = stream.readInt();
            imageName = stream.readUTF();
            width = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 16:
         try {
            count = stream.readInt();
            flag = stream.readBoolean();
            width = stream.readInt();
            height = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 17:
         try {
            flag = stream.readBoolean();
            count = stream.readInt();
            width = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 18:
         try {
            imageName = stream.readUTF();
            count = stream.readInt();
            width = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 19:
         try {
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 21:
         try {
            flag = stream.readBoolean();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 22:
         try {
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 23:
         try {
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 24:
         try {
            count = stream.readInt();
            width = stream.readInt();
            height = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 25:
         try {
            count = stream.readInt();
            width = stream.readInt();
            height = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 26:
         try {
            count = stream.readInt();
            width = stream.readInt();
            height = stream.readInt();
            x = stream.readInt();
            y = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 27:
         try {
            count = stream.readInt();
            width = stream.readInt();
            height = stream.readInt();
            x = stream.readInt();
            y = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      // This is the only type that reads scrollDelay. Its seven fields are exactly the ones scrollImage
      // consumes.
      case 28:
         try {
            imageName = stream.readUTF();
            count = stream.readInt();
            width = stream.readInt();
            height = stream.readInt();
            x = stream.readInt();
            y = stream.readInt();
            scrollDelay = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 31:
         try {
            // The transform (a Sprite TRANS_ constant) is stored as text.
            count = Integer.parseInt(stream.readUTF());
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 35:
         try {
            flag = stream.readBoolean();
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 36:
         try {
            count = stream.readInt();
            flag = stream.readBoolean();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      // These types also read nothing from the stream.
      case 39:
      case 41:
      case 44:
      case 48:
         return;
      case 40:
         try {
            flag = stream.readBoolean();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 42:
         try {
            flag = stream.readBoolean();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 43:
         try {
            count = stream.readInt();
            width = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 45:
         try {
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 46:
         try {
            count = stream.readInt();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 47:
         try {
            imageName = stream.readUTF();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }
   }

   /**
    * Refills HP and MP of every hero in the roster to their maxima; it reads none of this effect's
    * fields.
    */
   static void tickAll() {
      for(int i = 0; i < RPGMIDlet.instance.heroRoster.heroes.size(); ++i) {
         Hero hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i);
         hero.setHp(hero.getMaxHp(0));
         hero.setMp(hero.getMaxMp());
      }

   }

   static void showMessage(Image image, String[] lines) {
      TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
      GameScreen.instance.graphics.setColor(0);
      GameScreen.instance.graphics.fillRect(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
      GameScreen.instance.graphics.setColor(16777215);

      for(int i = 0; i < lines.length; ++i) {
         GameScreen.instance.graphics.drawString(lines[i], TitleScreen.offsetX + 4, TitleScreen.offsetY + 30 + TitleScreen.lineHeight * i, 0);
      }

      GameScreen.instance.graphics.drawImage(GameScreen.instance.waitIcon, TitleScreen.offsetX + 162, TitleScreen.offsetY + 150, 0);
      GameScreen.instance.canvas.flushGraphics();

      // getKeyStates returns a bitmask of pressed keys, so any key ends this poll; nothing is
      // redrawn while it spins.
      while(GameScreen.instance.canvas.getKeyStates() == 0) {
      }

      TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
   }

   /**
    * Draws one title frame: the two cloud sprites scroll right 1 px per call, then the frame
    * image, the logo 18 px below top, and clearLowerArea are painted over them.
    */
   private static void drawCloudFrame(Sprite cloudA, Sprite cloudB, Image frame, Image logo, int top) {
      // A cloud whose x has passed offsetX + 176 is put flush against the left of the other one
      // before the move, so the pair forms an endless strip.
      if(cloudA.getX() > TitleScreen.offsetX + 176) {
         cloudA.setPosition(cloudB.getX() - cloudA.getWidth(), top);
      }

      if(cloudB.getX() > TitleScreen.offsetX + 176) {
         cloudB.setPosition(cloudA.getX() - cloudB.getWidth(), top);
      }

      cloudA.move(1, 0);
      cloudB.move(1, 0);
      cloudA.paint(GameScreen.instance.graphics);
      cloudB.paint(GameScreen.instance.graphics);
      GameScreen.instance.graphics.drawImage(frame, TitleScreen.offsetX, TitleScreen.offsetY, 0);
      GameScreen.instance.graphics.drawImage(logo, TitleScreen.offsetX + 3, top + 18, 0);
      TitleScreen.clearLowerArea(GameScreen.instance.graphics);
   }

   /**
    * count selects a frame list: 0 plays framesDown, 3 framesUp, 6 framesLeft and 9 framesRight;
    * any other value returns at once. Each frame is rendered and held 50 ms, so a list of n frames
    * blocks for about 50n ms.
    */
   final void playFrames(Sprite sprite) {
      switch(count) {
      case 0:
         for(int i = 0; i < CharacterSprite.framesDown.length; ++i) {
            sprite.setFrame(CharacterSprite.framesDown[i]);
            GameScreen.instance.render();
            TitleScreen.sleep(50);
         }

         return;
      case 1:
         return;
      case 2:
      case 4:
      case 5:
      case 7:
      case 8:
      default:
         return;
      case 3:
         for(int i = 0; i < CharacterSprite.framesUp.length; ++i) {
            sprite.setFrame(CharacterSprite.framesUp[i]);
            GameScreen.instance.render();
            TitleScreen.sleep(50);
         }

         return;
      case 6:
         for(int i = 0; i < CharacterSprite.framesLeft.length; ++i) {
            sprite.setFrame(CharacterSprite.framesLeft[i]);
            GameScreen.instance.render();
            TitleScreen.sleep(50);
         }

         return;
      case 9:
         for(int i = 0; i < CharacterSprite.framesRight.length; ++i) {
            sprite.setFrame(CharacterSprite.framesRight[i]);
            GameScreen.instance.render();
            TitleScreen.sleep(50);
         }
      }
   }

   /**
    * Replaces the screen's LayerManager and shows /images/<imageName> through a width × height
    * window at (x, y) from the offsets, inside a two-pixel border. It moves 1 px per step and
    * sleeps scrollDelay ms between steps.
    */
   final void scrollImage() {
      String name = imageName;
      int direction = count;
      int viewWidth = width;
      int viewHeight = height;
      int left = x + TitleScreen.offsetX;
      int top = y + TitleScreen.offsetY;
      int stepDelay = scrollDelay;
      Graphics g = GameScreen.instance.graphics;
      GameCanvas canvas = GameScreen.instance.canvas;
      // The old layers are dropped before the image loads, so a failed load still leaves an empty
      // LayerManager with these offsets.
      GameScreen.instance.layers = new LayerManager();
      GameScreen.instance.layerOffsetY = top;
      GameScreen.instance.layerOffsetX = left;

      try {
         Image image = Image.createImage(new StringBuffer().append("/images/").append(name).toString());
         Sprite layer = new Sprite(image);
         GameScreen.instance.layers.append(layer);
         // How far the image extends past the window: a 300 px image in a 100 px window gives 200,
         // and so 200 one-pixel steps. At zero or below, neither loop runs and only the border is
         // drawn.
         int scrollRange = layer.getHeight() - viewHeight;
         // Two nested one-pixel outlines: the outer one on the window edge, the inner one a pixel
         // inside it and two pixels smaller.
         g.setColor(87, 31, 15);
         g.drawRect(left, top, viewWidth, viewHeight);
         g.setColor(226, 217, 186);
         g.drawRect(left + 1, top + 1, viewWidth - 2, viewHeight - 2);
         switch(direction) {
         case 0:
            // Direction 0 opens the window at the image top and moves the sprite up until its y
            // reaches -scrollRange. Each frame is painted before the move, so the final position
            // itself is never painted.
            GameScreen.instance.layers.setViewWindow(0, 0, viewWidth, viewHeight);

            while(layer.getY() > -scrollRange) {
               GameScreen.instance.layers.paint(g, left, top);
               layer.move(0, -1);
               TitleScreen.sleep(stepDelay);
               canvas.flushGraphics();
            }

            return;
         case 1:
            // Direction 1 opens the view window at scrollRange and moves the sprite down until its
            // y equals scrollRange.
            GameScreen.instance.layers.setViewWindow(0, scrollRange, viewWidth, viewHeight);

            while(layer.getY() < scrollRange) {
               GameScreen.instance.layers.paint(g, left, top);
               layer.move(0, 1);
               TitleScreen.sleep(stepDelay);
               canvas.flushGraphics();
            }
         // Any other direction leaves just the border on screen.
         default:
         }
      } catch (IOException e) {
         // A load failure prints a message and returns; the border has not been drawn yet at that
         // point.
         System.out.println("捲動的圖有問題");
      }
   }

   /**
    * Fades a tint away over the scene. width, height and x are the red, green and blue components,
    * each 0 to 255 or their bits overlap; y is the step count. Each step redraws the scene and
    * then the overlay, so the last flushed frame still carries one layer.
    */
   final void fadeIn() {
      int red = width;
      int green = height;
      int blue = x;
      int steps = y;
      // y must be nonzero. With y = 5, each layer has alpha 51 and is drawn 5, 4, 3, 2, then 1
      // times.
      int alpha = 255 / steps;
      int color = red << 16 | alpha << 24 | green << 8 | blue;
      // Overwrites screenPixels, which initWeather and playIntro in this class also fill.
      ScreenEffects.fillArray(GameScreen.instance.screenPixels, color);

      for(int step = 0; step < steps; ++step) {
         GameScreen.instance.drawScene();

         // the translucent overlay is stacked fewer times on each step
         for(int layer = step; layer < steps; ++layer) {
            ScreenEffects.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.screenPixels);
         }

         GameScreen.instance.canvas.flushGraphics();
         TitleScreen.sleep(30);
      }

   }

   /**
    * Builds a tint up over the current frame. count is the target alpha, width, height and x are
    * the colour, and y is the step count. The scene is not redrawn between steps, so each draw of
    * the step buffer stacks on the previous one: a target of 200 over 4 steps draws alpha 50 four
    * times.
    */
   final void fillTintBuffer() {
      int targetAlpha = count;
      int red = width;
      int green = height;
      int blue = x;
      int steps = y;
      int[] finalPixels = new int[GameScreen.instance.screenPixels.length];
      int redBits = red << 16;
      int greenBits = green << 8;
      // Division binds before the shift, so this is (targetAlpha / steps) << 24. y must be
      // nonzero, and any remainder is dropped: 200 over 3 steps gives 66 per step.
      int stepAlphaBits = targetAlpha / steps << 24;
      int stepColor = stepAlphaBits | redBits | greenBits | blue;
      ScreenEffects.fillArray(GameScreen.instance.screenPixels, stepColor);
      int finalAlphaBits = targetAlpha << 24;
      int finalColor = finalAlphaBits | redBits | greenBits | blue;
      ScreenEffects.fillArray(finalPixels, finalColor);

      for(int step = 0; step < steps; ++step) {
         ScreenEffects.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.screenPixels);
         GameScreen.instance.canvas.flushGraphics();
         TitleScreen.sleep(100);
      }

      // The stored buffer is a single layer at the full target alpha, not the stacked step draws
      // shown above.
      GameScreen.instance.overlayPixels = finalPixels;
   }

   /**
    * count is the particle count, width the speed and height the weather kind. Kind 0 clears every
    * particle array and sprite, 1 sets up snow, 2 rain, and 3 rain after filling screenPixels. Any
    * other kind only sets effectType.
    */
   final void initWeather() {
      int particles = count;
      int speed = width;
      int weather = height;
      // Assigned before the try, so effectType changes even when an image fails to load.
      GameScreen.instance.effectType = weather;

      try {
         if(weather == 0) {
            GameScreen.instance.snowSprite = null;
            GameScreen.instance.rainSprite = null;
            GameScreen.instance.particleFrame = null;
            GameScreen.instance.particleStep = null;
            GameScreen.instance.particleSpeed = null;
            GameScreen.instance.particleX = null;
            GameScreen.instance.particleY = null;
            return;
         }

         int i;
         if(weather == 1) {
            Image snowImage = Image.createImage("/images/snow.png");
            GameScreen.instance.snowSprite = new Sprite(snowImage, 16, 16);
            GameScreen.instance.effectCount = particles;
            GameScreen.instance.effectSpeed = speed;
            GameScreen.instance.particleFrame = new int[particles];
            GameScreen.instance.particleSpeed = new float[particles];
            GameScreen.instance.particleStep = new int[particles];
            GameScreen.instance.particleX = new int[particles];
            GameScreen.instance.particleY = new int[particles];

            for(i = 0; i < particles; ++i) {
               // Each particle gets a step of 1 to 3, a frame of 0 to 2 and a y from 0 to
               // pixelHeight - 1 via Math.abs. Speed keeps the sign of nextInt, so it lies between
               // -19 and 19.
               GameScreen.instance.particleStep[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
               GameScreen.instance.particleSpeed[i] = (float)(CharacterSprite.random.nextInt() % 20);
               // The remainder keeps the sign of nextInt, so x spans offsetX - (pixelWidth - 1) to
               // offsetX + pixelWidth - 1. pixelWidth and pixelHeight must be nonzero.
               GameScreen.instance.particleX[i] = CharacterSprite.random.nextInt() % GameScreen.instance.map.pixelWidth + TitleScreen.offsetX;
               GameScreen.instance.particleY[i] = Math.abs(CharacterSprite.random.nextInt() % GameScreen.instance.map.pixelHeight);
               GameScreen.instance.particleFrame[i] = Math.abs(CharacterSprite.random.nextInt() % 3);
            }
         } else if(weather == 2) {
            Image rainImage = Image.createImage("/images/rain.png");
            GameScreen.instance.rainSprite = new Sprite(rainImage, 16, 16);
            GameScreen.instance.effectCount = particles;
            GameScreen.instance.effectSpeed = speed;
            GameScreen.instance.particleFrame = new int[particles];
            // Rain keeps one shared speed in a one-element array: half the given speed, by integer
            // division, so 7 gives 3.0.
            GameScreen.instance.particleSpeed = new float[]{(float)(speed / 2)};
            GameScreen.instance.particleStep = new int[particles];
            GameScreen.instance.particleX = new int[particles];
            GameScreen.instance.particleY = new int[particles];

            for(i = 0; i < particles; ++i) {
               GameScreen.instance.particleX[i] = CharacterSprite.random.nextInt() % GameScreen.instance.map.pixelWidth + TitleScreen.offsetX;
               // Unlike snow, y is not passed through Math.abs, so a rain particle may start at a
               // negative y. Every particle's step is the full speed.
               GameScreen.instance.particleY[i] = CharacterSprite.random.nextInt() % GameScreen.instance.map.pixelHeight;
               GameScreen.instance.particleStep[i] = speed;
            }
         } else if(weather == 3) {
            // Filled before the image load, so the buffer is filled even if the load fails.
            for(int p = 0; p < GameScreen.instance.screenPixels.length; ++p) {
               GameScreen.instance.screenPixels[p] = -1996488705;
            }

            Image rainImage = Image.createImage("/images/rain.png");
            GameScreen.instance.rainSprite = new Sprite(rainImage, 16, 16);
            GameScreen.instance.effectCount = particles;
            GameScreen.instance.effectSpeed = speed;
            GameScreen.instance.particleFrame = new int[particles];
            GameScreen.instance.particleSpeed = new float[]{(float)(speed / 2)};
            GameScreen.instance.particleStep = new int[particles];
            GameScreen.instance.particleX = new int[particles];
            GameScreen.instance.particleY = new int[particles];

            for(int j = 0; j < particles; ++j) {
               GameScreen.instance.particleX[j] = CharacterSprite.random.nextInt() % GameScreen.instance.map.pixelWidth + TitleScreen.offsetX;
               GameScreen.instance.particleY[j] = CharacterSprite.random.nextInt() % GameScreen.instance.map.pixelHeight;
               GameScreen.instance.particleStep[j] = speed;
            }
         }
      } catch (IOException e) {
         System.out.println("天氣的圖有問題");
      }

   }

   /**
    * count is the amplitude in pixels, width the interval in ms and height the total duration.
    * Frames alternate cameraX by -amplitude and +amplitude: duration 300 with interval 50 gives
    * six frames, left, right, left and so on. interval must be positive, since it is both the loop
    * step and the sleep.
    */
   final void shakeScreen() {
      int amplitude = count;
      int interval = width;
      int duration = height;
      int savedCameraX = GameScreen.instance.cameraX;
      boolean shiftLeft = true;

      for(int elapsed = 0; elapsed < duration; elapsed += interval) {
         if(shiftLeft) {
            GameScreen.instance.cameraX -= amplitude;
            shiftLeft = false;
         } else {
            GameScreen.instance.cameraX += amplitude;
            shiftLeft = true;
         }

         TitleScreen.fillBackground(GameScreen.instance.graphics, 0);
         GameScreen.instance.drawScene();
         GameScreen.instance.canvas.flushGraphics();
         TitleScreen.sleep(interval);
         // Restored every frame, so shifts never add up and the camera ends where it started.
         GameScreen.instance.cameraX = savedCameraX;
      }

   }

   /**
    * Replaces the image of the player when count is -1, or else of the first map entity whose id
    * equals count, then renders. With a name, width sets both frame and direction. A null name
    * gives the player an empty image name and gives an entity null, leaving frame and direction
    * unchanged. If no entity matches, nothing changes and nothing is rendered.
    */
   final void setLabelText() {
      int objectId = count;
      int frame = width;
      String name = imageName;
      int i = 0;

      while(true) {
         // A linear scan that stops after the first match, because a matched entity falls through
         // to the return below.
         if(objectId == -1 || i < GameScreen.instance.map.entities.size()) {
            // -1 targets the player instead of a map object
            if(objectId == -1) {
               if(name == null) {
                  GameScreen.instance.player.imageName = "";
                  GameScreen.instance.player.loadImage(GameScreen.instance.player.imageName, 3, 4);
               } else {
                  GameScreen.instance.player.imageName = name;
                  GameScreen.instance.player.loadImage(GameScreen.instance.player.imageName, 3, 4);
                  GameScreen.instance.player.setFrame(frame);
                  GameScreen.instance.player.setDirection(frame);
               }

               GameScreen.instance.render();
               break;
            }

            MapObject obj = (MapObject)GameScreen.instance.map.entities.elementAt(i);
            if(obj.id != objectId) {
               ++i;
               continue;
            }

            if(name == null) {
               obj.sprite.imageName = name;
               obj.sprite.loadImage(obj.sprite.imageName, 3, 4);
            } else {
               obj.sprite.imageName = name;
               obj.sprite.loadImage(obj.sprite.imageName, 3, 4);
               obj.sprite.setFrame(frame);
               obj.sprite.setDirection(frame);
            }

            GameScreen.instance.render();
         }

         return;
      }
   }

   /**
    * Plays the title sequence: five fade-in frames over the scrolling clouds, a clean frame held
    * until waitForKey returns, then five fade-out frames. If an image fails to load, a trace is
    * printed and the cleanup after the try still runs.
    */
   final void playIntro() {
      int top = TitleScreen.offsetY;

      try {
         Image cloud = Image.createImage("/images/system/cloud.png");
         Sprite cloudA = new Sprite(cloud);
         cloudA.setPosition(TitleScreen.offsetX, top + 42);
         Sprite cloudB = new Sprite(cloud);
         // The second cloud starts flush against the right of the first, both at top + 42, which
         // is the state drawCloudFrame needs to leapfrog them.
         cloudB.setPosition(cloudA.getX() + cloudA.getWidth(), top + 42);
         Image frame = Image.createImage("/images/system/frame.png");
         Image logo = Image.createImage("/images/system/logo.png");
         ScreenEffects.fillArray(GameScreen.instance.screenPixels, 352321536);
         TitleScreen.waitKeysReleased(GameScreen.instance.canvas);

         // Each fade-in step redraws the scene and then the overlay 5 - step times, so it goes 5,
         // 4, 3, 2, 1 draws.
         for(int step = 0; step < 5; ++step) {
            TitleScreen.fillBackground(GameScreen.instance.graphics, 16777215);
            drawCloudFrame(cloudA, cloudB, frame, logo, top + 42);

            for(int layer = step; layer < 5; ++layer) {
               ScreenEffects.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.screenPixels);
            }

            GameScreen.instance.canvas.flushGraphics();
            TitleScreen.sleep(100);
         }

         // The one frame drawn with no overlay; it stays up until waitForKey returns.
         TitleScreen.fillBackground(GameScreen.instance.graphics, 16777215);
         drawCloudFrame(cloudA, cloudB, frame, logo, top + 42);
         GameScreen.instance.canvas.flushGraphics();
         TitleScreen.waitForKey(GameScreen.instance.canvas, 256);
         // Black at alpha 85.
         int darkColor = 85 << 24 | 0 << 16 | 0 << 8 | 0;
         ScreenEffects.fillArray(GameScreen.instance.screenPixels, darkColor);

         // Nothing is repainted between steps, so each step's draws stack on the last frame: 0 + 1
         // + 2 + 3 + 4 gives 10 draws in all.
         for(int step = 0; step < 5; ++step) {
            for(int layer = 0; layer < step; ++layer) {
               ScreenEffects.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.screenPixels);
            }

            GameScreen.instance.canvas.flushGraphics();
            TitleScreen.sleep(33);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Runs after the try whether or not loading failed.
      System.gc();
      TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
   }
}
