/*
 * Static drawing helpers on the shared GameScreen instance provide fade transitions and a
 * scrolling text crawl. Both fades fill screenPixels with colorMask through fillArray, then draw
 * it repeatedly each frame with drawBuffer, so the strength of the effect comes from how many
 * alpha-processed copies are stacked. fadeIn redraws the scene before each frame and ends on a
 * clean scene. fadeOut never redraws, so its copies pile onto the last frame, and it finishes on a
 * filled background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------------
// Text Area Related Temporary Drawing Effects
public abstract class ScreenEffects
{
  static StringBuffer sb=new StringBuffer();
  /**
   * Subclasses set this tag, and OptionMenu uses 20.
   */
  byte type;

  //--------------------------------------------------------------------------
  // Overlays the mask buffer a decreasing number of times over the redrawn scene
  public static void fadeIn(int duration)
  {
    fillArray(GameScreen.instance.screenPixels, GameScreen.instance.colorMask);
    for(int y=0; y<5; y++)
    {
      GameScreen.instance.drawScene();
      // Frame y draws 5-y copies, so the layer count falls 5, 4, 3, 2, 1 before the final clean
      // redraw.
      for(int x=y;x<5;x++)
        drawBuffer(GameScreen.instance.graphics, GameScreen.instance.screenPixels);
      GameScreen.instance.canvas.flushGraphics();
      TitleScreen.sleep(33);
    }
    GameScreen.instance.drawScene();
    GameScreen.instance.canvas.flushGraphics();
  }
  
  //----------------------------------------------------------------------------
  // Drawing in the main screen.
  public static void drawBuffer(Graphics g,int[] buffer)
  {
    g.drawRGB(buffer,0,0,0,0,TitleScreen.designWidth,TitleScreen.designHeight,true);
  }

  //----------------------------------------------------------------------------
  public static void fillArray(int[] a,int color)
  {
    // Only the first element is checked. If it already holds color, the whole array is taken as
    // filled and left untouched, so other entries must not change while a[0] stays the same.
    if(a[0]!=color)
      for(int i=a.length-1; i>=0;i--)
        a[i]=color;
  }

  //----------------------------------------------------------------------------
  public static void scrollText(String[] page)
  {
    TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
    // The text starts 200 pixels down and rises one pixel per 20 ms frame until every line is
    // above the top. Example: 10 lines at 12 px give a limit of -120, so there are at most 320
    // frames.
    int x = TitleScreen.fontCharWidth,
        height = TitleScreen.lineHeight,
        lines = page.length,
        limit = -height*lines,
        y=200;

    for(; y>limit;y--)
    {
      TitleScreen.fillBackground(GameScreen.instance.graphics, 0);
      GameScreen.instance.graphics.setColor(0xFFFFFF);
      
      for(int i=0; i<lines; i++)
      {
        final int lastrow = lines - 1;
        GameScreen.instance.graphics.drawString(page[i],TitleScreen.offsetX + x, TitleScreen.offsetY + height * i + y,0);
      }


      // Black bands over the top 15 pixels and below row 185 hide lines as they enter and leave.
      GameScreen.instance.graphics.setColor(0);

      //fillRect(x,y,w,h) => (x,y) to (x+w-1,y+h-1)
      GameScreen.instance.graphics.fillRect(TitleScreen.offsetX + 0, 0, 176, TitleScreen.offsetY + 15);
      GameScreen.instance.graphics.fillRect(TitleScreen.offsetX + 0, TitleScreen.offsetY + 200 - 15, 176, TitleScreen.offsetY +15+ TitleScreen.screenHeight - TitleScreen.designHeight);
      TitleScreen.clearLowerArea(GameScreen.instance.graphics);
      GameScreen.instance.canvas.flushGraphics();
      
      // Any held key ends the crawl early. Music then stops, and a two-second pause follows in
      // both cases.
      if(GameScreen.instance.canvas.getKeyStates()!=0)
        break;
      else
        TitleScreen.sleep(20);
    }
    MapData.stopMusic(false, 0);
    TitleScreen.sleep(2000);
  }

  //----------------------------------------------------------------------------
  public static void fadeOut(int duration)
  {
    fillArray(GameScreen.instance.screenPixels,GameScreen.instance.colorMask);
    for(int y=0; y<5; y++){
      // Frame y adds y more copies onto the unrefreshed screen, giving 0, 1, 2, 3 and 4 layers, 10
      // in total.
      for(int x=0; x<y; x++)
        drawBuffer(GameScreen.instance.graphics, GameScreen.instance.screenPixels);
      GameScreen.instance.canvas.flushGraphics();
      TitleScreen.sleep(33);
    }

    TitleScreen.fillBackground(GameScreen.instance.graphics, 0);
    GameScreen.instance.canvas.flushGraphics();
  }
}
