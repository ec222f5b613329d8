package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

//----------------------------------------------------------------------------
public final class OptionMenu extends ScreenEffects
{
      
   /**
    * One action list per menu row; a null entry makes that row do nothing when chosen.
    */
   private Vector[] options=new Vector[3];
   private int mode;
   private String[] labels;
   private int[] lockFlags;
   private int cursor;

   //-------------------------------------------------------------------------
   OptionMenu(int mode,Vector opt0,Vector opt1,Vector opt2,String[] labels,int[] flags,int mask,int cursor)
   {
     this.mode=mode;
     
     options[0]=opt0;
     options[1]=opt1;
     options[2]=opt2;
     
     this.labels=labels;
     this.lockFlags=flags;
     this.cursor=cursor;
     
     type=20;
   }

  //-------------------------------------------------------------------------
  // Display Select Menu
  final void selectOption(ActionHandler actionHandler)
  {
    int n=3, p=0, y=0;
    int i,k,x1,key,sel=cursor;
    int ypos[]=new int[3];
    int real_idx[]=new int[3];
    
    for(;labels[n-1].equals("");)  n--; // Skip trailing empty options
    
    // Keep only the options that are not locked, shifting the initial selection accordingly
    for(i=k=0; k<n; k++)
      if(lockFlags[k]==0 || GameScreen.instance.config.flags[lockFlags[k]-1])
        real_idx[i++]=k;
      else
      {
        // sel counts only unlocked rows. A locked current row becomes -1 so any pick runs, and
        // later rows shift up one.
        if(sel==i)
          sel=-1;
        else
          if(sel>i) sel--;
        // Not kept: i is not advanced, so the next unlocked row overwrites this slot.
        real_idx[i]=k;
      }
    n=i;

    // Mode 0 places the bar at the top, 1 centres it on the speech frame height, and 2 puts it at
    // the bottom.
    switch(mode)
    {
      case 0:y = 0; break;
      case 1:y = (TitleScreen.designHeight-GameScreen.instance.speakFrame.getHeight())/2;break;
      case 2:y = TitleScreen.designHeight-GameScreen.instance.speakFrame.getHeight();break;
    }
    
    // Row j sits lineHeight*j+5 below y. With lineHeight 12 and y 0, rows are at 5, 17 and 29.
    for(int j=0; j<3; j++)
      ypos[j] = TitleScreen.lineHeight * j +5 + y;
      
    x1=GameScreen.instance.mainSprite.getWidth()+4;

    while(true)
    {
      GameScreen.instance.drawScene();        
      MessageBox.paintHorizontalBar(0,y, TitleScreen.designWidth);
      //draw labels
      GameScreen.instance.graphics.setColor(TitleScreen.choiceTextColor);
      key=GameScreen.instance.canvas.getKeyStates();      
      for(k=0; k<n; k++)
      {
        i=real_idx[k];
        if(!labels[i].equals(""))
        {
          // The highlight starts on the first unlocked row, not on cursor.
          if(p == k)
          {
            GameScreen.instance.mainSprite.setPosition(0,ypos[k]);
            GameScreen.instance.mainSprite.paint(GameScreen.instance.graphics);
          }
          GameScreen.instance.graphics.drawString(labels[i],x1,ypos[k],0);
        }
      }

      // Keys are matched exactly, so two keys held together move nothing.
      switch(key)
      {
        case GameCanvas.DOWN_PRESSED: p++;
                            p%=n;
                            break;
        case GameCanvas.UP_PRESSED: --p;
                            if(p<0) p=n-1;
                            break;
      }
      if(key == GameCanvas.FIRE_PRESSED) break;

      // The 100 ms pause limits a held key to about ten moves a second.
      TitleScreen.sleep(100);
      GameScreen.instance.canvas.flushGraphics();
    }    
    // Waits for release so the fire press does not reach the next screen.
    TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
    
    // Picking the row that was already current runs nothing.
    if(p!=sel&&options[real_idx[p]]!=null)
      actionHandler.runActions(options[real_idx[p]]);
  }
  
}
//----------------------------------------------------------------------------
