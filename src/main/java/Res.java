/*
 * Loads the game's sounds and images on a low-priority thread started by Start, and reports
 * progress through mProgressPercent and completion through mLoaded. The early sounds and all
 * images make up the first 75 percent of progress. The remaining 25 percent covers grabbing image
 * strips into pixel arrays, splitting them into 32x32 icons, tinting them per color, combining
 * them with masks, and filtering them. Images registered through MonitorImage stay in
 * mImagesWaitingOn until ImageReady or ImageError removes them, and WaitForImage blocks on this
 * object's monitor until then or until mApplet.mShutdown is set. Sounds from OPTIONAL_SOUND_START
 * on load after mLoaded is already true, so sound access is bounded by mNumSoundsLoaded and null
 * checks.
 */
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

public class Res implements Runnable
{
  /**
   * Each IMAGE_ constant is an index into mImageNames and mImages, so the constants and the name
   * list must stay in the same order.
   */
  final static int IMAGE_BACKGROUND=0;
  final static int IMAGE_ICONS=1;
  final static int IMAGE_MASKS=2;
  final static int IMAGE_ICON_BLANK=3;
  final static int IMAGE_LIGHT=4;
  final static int IMAGE_LIGHT_BIG=5;
  final static int IMAGE_LAVA=6;
  final static int IMAGE_LAVA_LIGHT=7;
  final static int IMAGE_BOMB=8;
  final static int IMAGE_BOMB_2=9;
  final static int IMAGE_GAME_OVER=10;
  final static int IMAGE_WIZARD=11;
  final static int IMAGE_NEXT=12;
  final static int IMAGE_BOMB_MASK=13;
  final static int IMAGE_BOMB_MASK_2=14;
  final static int IMAGE_GAME_OVER_MASK=15;
  final static int IMAGE_WIZARD_MASK=16;
  final static int IMAGE_NEXT_MASK=17;
  final static int IMAGE_DISCARD_OVER=18;
  final static int IMAGE_LAVA_WAVE=19;
  final static int IMAGE_FORGE_BG=20;
  final static int IMAGE_GOLD_RIPPLE=21;
  final static int IMAGE_SIDE_1=22;
  final static int IMAGE_SIDE_2=23;
  final static int IMAGE_SIDE_3=24;
  final static int IMAGE_SIDE_4=25;
  final static int IMAGE_SIDE_5=26;
  final static int IMAGE_SOUND_OFF=27;
  final static int IMAGE_STAR=28;
  final static int IMAGE_TUTORIAL_LIT=29;
  final static int IMAGE_LEVEL_GEM=30;

  /**
   * Each SOUND_ constant indexes both mSoundNames and mSounds.
   */
  final static int SOUND_BLANK=0;
  final static int SOUND_CLICK=1;
  final static int SOUND_BAD=2;
  final static int SOUND_EXPLODE=3;
  final static int SOUND_PIECE_DOWN=4;
  final static int SOUND_LAVA_UP=5;
  final static int SOUND_LAVA_DOWN=6;
  final static int SOUND_GOLDIFY=7;
  final static int SOUND_LOSE=8;
  final static int SOUND_WIN=9;
  final static int SOUND_WARNING=10;
  final static int SOUND_CLEAR_BOARD=11;
  /**
   * Sounds below this index load before the images and count toward progress; the rest load after
   * mLoaded is set.
   */
  final static int OPTIONAL_SOUND_START=5;

  String[] mImageNames={
      "main.jpg",
      "stripicon.gif",
      "stripmask.gif",
      "nullicon1.gif",
      "light.gif",
      "lightbig.gif",
      "lavapattern.gif",
      "lavapatternwhite.gif",
      "blinkyskullbase1.gif",
      "blinkyskullbase2.gif",
      "new_gameoverbase.gif",
      "new_wizard_overlay_base2.gif",
      "next_base.gif",
      "blinkyskullmask1.gif",
      "blinkyskullmask2.gif",
      "new_gameovermask.gif",
      "wizard_overlay_mask.gif",
      "next_mask.gif",
      "alch_discard_on.gif",
      "striplavay.gif",
      "alch_forge_back.gif",
      "stripgoldy.gif",
      "soundbar1.gif",
      "soundbar2.gif",
      "soundbar3.gif",
      "soundbar4.gif",
      "soundbar5.gif",
      "sound_off.gif",
      "cartoonstar.gif",
      "tutlit.gif",
      "levelgem.gif"
  };

  Image[] mImages;

  String[] mSoundNames=
  {
      "blank.au",
      "click1.au",
      "misplace1.au",
      "evillaugh3.au",
      "newtransmute3.au",
      "lavaup1.au",
      "lavadown1.au",
      "goldify2.au",
      "gameover1.au",
      "gong2.au",
      "warning1.au",
      "goldify1.au"
  };

  /**
   * Per-color RGB tint, used as multipliers over 256 when tinting icons and as TileColorFilter
   * arguments for the light images.
   */
  int[][] mColors={
      {255,32,32},
      {0,255,0},
      {64,64,255},
      {255,0,255},
      {255,255,0},
      {32,255,255},
      {255,168,0},
      {255,255,255},
      {128,128,128}
  };

  int[][] mLightColors ={
      {255,32,32},
      {0,255,0},
      {64,64,255},
      {255,0,255},
      {255,255,0},
      {32,255,255},
      {255,168,0},
      {255,255,255},
      {128,128,128}
  };

  AudioClip[] mSounds;
  /**
   * Counts sound slots attempted, including ones whose load threw, so a slot below this count may
   * still be null.
   */
  int mNumSoundsLoaded;

  boolean mLoaded;
  /**
   * Goes from 0 to 75 while sounds and images load, then from 75 toward 100 during pixel
   * processing, and is set to exactly 100 just before mLoaded.
   */
  double mProgressPercent;
  Alchemy mApplet;

  boolean mSlowFilter=false;
  boolean mBrokenFilter=false;

  Image[] mIconsImage=new Image[NUM_COLORS];
  /**
   * Indexed [icon][color]; each entry is an opaque 32x32 ARGB array, and the WithTrans version has
   * masked-out pixels set to 0.
   */
  int[][][] mIconPixels=new int[NUM_ICONS][NUM_COLORS][];
  int[][][] mIconPixelsWithTrans=new int[NUM_ICONS][NUM_COLORS][];
  /**
   * Per-icon 32x32 mask values taken from the blue channel of the mask strip; 128 or more means
   * visible.
   */
  int[][] mAlphaPixels=new int[NUM_ICONS][];
  int[][] mSpecialPixels=new int[NUM_SPECIAL][];
  int[][] mSpecialAlphaPixels=new int[NUM_SPECIAL][];
  Image[] mSpecialImages=new Image[NUM_SPECIAL];
  Image[][] mLitTileImages=new Image[NUM_ICONS][NUM_COLORS];

  Image mBoardHiliteImage;
  Image mBoardGoldImage;
  Image mBoardGoldHiliteImage;

  /**
   * Indexed [color][size], where size 0 comes from IMAGE_LIGHT and 1 from IMAGE_LIGHT_BIG.
   */
  Image[][] mLightImages=new Image[NUM_COLORS][2];
  int[][][] mLightPixels=new int[NUM_COLORS][2][];

  Image[] mNumberImages=new Image[10];

  Image mTestImage;

  /**
   * Images registered by MonitorImage that are not yet reported ready or failed; changed only
   * under this object's lock.
   */
  Vector mImagesWaitingOn=new Vector();
  /**
   * A failed image waits here until WaitForImage removes it and returns false.
   */
  Vector mErrorImages=new Vector();

  /**
   * Early sounds plus every image name; with 5 sounds and 31 images this is 36, the denominator
   * for the first 75 percent.
   */
  int mTotalResCount;
  int mLoadedResCount;

  /**
   * The special sprites are five consecutive base images starting at IMAGE_BOMB, each with its
   * mask at the same offset from IMAGE_BOMB_MASK; the SPECIAL_ values 0 to 4 index the mSpecial
   * arrays.
   */
  final static int SPECIAL_BASE_START=IMAGE_BOMB;
  final static int SPECIAL_MASK_START=IMAGE_BOMB_MASK;
  final static int SPECIAL_BOMB=IMAGE_BOMB-SPECIAL_BASE_START;
  final static int SPECIAL_BOMB_2=IMAGE_BOMB_2-SPECIAL_BASE_START;
  final static int SPECIAL_GAME_OVER=IMAGE_GAME_OVER-SPECIAL_BASE_START;
  final static int SPECIAL_WIZARD=IMAGE_WIZARD-SPECIAL_BASE_START;
  final static int SPECIAL_NEXT=IMAGE_NEXT-SPECIAL_BASE_START;
  final static int NUM_SPECIAL=5;
  final static int NUM_ICONS=22;
  final static int NUM_COLORS=9;
  /**
   * Added to PixelToHSL's 0.5 lightness factor, so a max+min of exactly 1 yields a lightness just
   * above 0.5.
   */
  final static double EPSILON=1e-11;

  /**
   * Renders digits 0 to 9 into mNumberImages as 14x20 images. Each digit is drawn in gray at every
   * offset within 2 pixels, then in white on top, which gives an outline; the pixels are then
   * recolored by brightness. One 20x20 offscreen image serves every digit, so it is cleared to
   * black each time.
   */
  void MakeNumberImages()
  {
    // get font:
    Font f=mApplet.CreateFont("Serif",Font.BOLD,16);
    Image img=mApplet.createImage(20,20);
    int pieceWidth=14;
    int pieceHeight=20;
    for(int i=0;i<10;i++)
    {
      // draw image:
      {
        Graphics gt=img.getGraphics();
        gt.setColor(new Color(0,0,0));
        gt.fillRect(0,0,20,20);
        int dx=2;
        int dy=15;
        String txt=""+i;
        gt.setFont(f);
        gt.setColor(new Color(128,128,128));
        for(int u=-2;u<=2;u++)
          for(int v=-2;v<=2;v++)
            gt.drawString(txt,dx+u,dy+v);
        gt.setColor(new Color(255,255,255));
        gt.drawString(txt,dx,dy);
        gt.dispose();
      }

      // get pixels:
      PixelGrabber pg=new PixelGrabber(img,0,0,pieceWidth,pieceHeight,true);
      try
      {
        pg.grabPixels();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      Color back=new Color(0,0,0);
      Color front=new Color(128,255,128);

      // make transparent:
      {
        int[] pp=(int[])pg.getPixels();
        for(int j=0;j<pp.length;j++)
        {
          int p=pp[j];
          // Brightness is the larger of blue and green, and weight maps 128 to 0 and 255 to 1.
          // White text gives weight 1 and color (128,255,128). The gray outline gives weight 0 and
          // opaque black. The black background gives about -1.01, below -0.5, so it becomes 0,
          // fully transparent. Values up to 64 are transparent too, and 65 to 128 become black.
          int val=Math.max(p&0xff,(p>>8)&0xff);
          double weight=(val-128)/127.0;
          if(weight<-0.5)
          {
            pp[j]=0;
            continue;
          }
          else if(weight<0)
            weight=0;

          int r=(int)(weight*front.getRed()+(1.0-weight)*back.getRed());
          int g=(int)(weight*front.getGreen()+(1.0-weight)*back.getGreen());
          int b=(int)(weight*front.getBlue()+(1.0-weight)*back.getBlue());

          // The Color built from r, g and b is opaque, so every kept pixel has alpha 255.
          pp[j]=new Color(r,g,b).getRGB();
        }

        MemoryImageSource m=new MemoryImageSource(pieceWidth,pieceHeight,pp,0,pieceWidth);
        mNumberImages[i]=mApplet.createImage(m);
      }
    }
  }

  /**
   * notifyAll wakes threads waiting in WaitForImage so they recheck mApplet.mShutdown. Only slots
   * already counted in mNumSoundsLoaded are stopped, and null slots are skipped.
   */
  public synchronized void Shutdown()
  {
    notifyAll();

    for(int i=0;i<mNumSoundsLoaded;i++)
      if(mSounds[i]!=null)
        mSounds[i].stop();
  }

  /**
   * Creates an image and registers it so WaitForImage can block on it.
   */
  synchronized Image MonitoredCreateImage(int w,int h)
  {
    Image ret=mApplet.createImage(w,h);
    MonitorImage(ret);
    return ret;
  }

  synchronized Image MonitoredCreateImage(ImageProducer producer)
  {
    Image ret=mApplet.createImage(producer);
    MonitorImage(ret);
    return ret;
  }

  /**
   * Adds the image to the wait list before asking the applet, as observer, to prepare it; the
   * image leaves the list through ImageReady or ImageError.
   */
  synchronized void MonitorImage(Image img)
  {
    mImagesWaitingOn.addElement(img);
    mApplet.prepareImage(img,mApplet);
  } 

  /**
   * Clears masked-out pixels with CreateTransPixels, wraps the result in an image, and blocks on
   * WaitForImage through the applet's resource object. pixels and alphas need at least w*h
   * entries.
   */
  Image CreateTransImage(int[] pixels,int[] alphas,int w,int h)
  {
    // create transparent image:
    MemoryImageSource mis=new MemoryImageSource(w,h,CreateTransPixels(pixels,alphas,w,h),0,w);
    Image img=mApplet.createImage(mis);
    mApplet.mRes.WaitForImage(img);
    return img;
  }

  /**
   * mTestImage is the 1x1 offscreen image probed by BrokenFilter.
   */
  public Res(Alchemy applet)
  {
    mApplet=applet;
    mLoaded=false;
    mImages=new Image[mImageNames.length];
    mSounds=new AudioClip[mSoundNames.length];
    mTestImage=mApplet.createImage(1,1);
  }

  /**
   * Ignores images no longer waited on, so an error after ImageReady has no effect; otherwise it
   * moves the image to mErrorImages and wakes the waiters.
   */
  synchronized void ImageError(Image img)
  {
    if(mImagesWaitingOn.contains(img))
    {
      mErrorImages.addElement(img);
      mImagesWaitingOn.removeElement(img);
      notifyAll();
    }
  }

  /**
   * Paints the test pixel pure red and reads it back. It returns true if the read throws, or if
   * the result is not opaque with red at least 0xf8 and zero green and blue. For example,
   * 0xFFF80000 passes and 0xFFF00000 is reported broken.
   */
  boolean BrokenFilter()
  {
    // get paint object:
    Graphics gt=mTestImage.getGraphics();

    // clear field:
    gt.setColor(new Color(255,0,0));
    gt.fillRect(0,0,1,1);

    // dispose graphics:
    gt.dispose();

    int[] t=new int[1];
    PixelGrabber pg=new PixelGrabber(mTestImage,0,0,1,1,t,0,1);
    try
    {
      pg.grabPixels();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return true;
    }

    if(((t[0]>>24)&255)!=255 || ((t[0]>>16)&255)<0xf8 || ((t[0]>>8)&255)!=0 || (t[0]&255)!=0)
      return true;

    return false;
  }

  /**
   * Returns true at once if the image is already prepared, after dropping it from the wait list.
   * Otherwise it waits on this monitor, which releases the lock so ImageReady and ImageError can
   * run, until the image leaves mImagesWaitingOn. It then returns false if it finds the image in
   * mErrorImages, removing it, and true otherwise. An image never registered counts as done, and
   * shutdown returns false.
   */
  synchronized boolean WaitForImage(Image img)
  {
    if(mApplet.prepareImage(img,mApplet))
    {
      ImageReady(img);
      return true;
    }

    while(!mApplet.mShutdown)
    {
      if(!mImagesWaitingOn.contains(img))
      {
        if(mErrorImages.removeElement(img))
          return false;

        return true;
      }

      try
      {
        wait();
      }
      catch(Exception e)
      {
      }
    }

    return false;
  }
 
  /**
   * Loads the file relative to the code base and registers it; returns null without registering if
   * getImage throws.
   */
  synchronized Image MonitoredGetImage(String filename)
  {
    Image ret=null;
    try
    {
      ret=mApplet.getImage(mApplet.getCodeBase(),filename);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }

    MonitorImage(ret);

    return ret;
  }

  /**
   * The source's size must already be known, because getWidth with a null observer returns -1
   * while loading.
   */
  Image CopyImage(Image img)
  {
    int width=img.getWidth(null);
    int height=img.getHeight(null);
    Image ret=mApplet.createImage(width,height);
    Graphics r=ret.getGraphics();
    r.drawImage(img,0,0,null);
    r.dispose();
    return ret;
  }

  /**
   * Copies a w by h ARGB image into buf at (offx,offy), skipping pixels with alpha below 128.
   * Nothing is clipped, so the image must fit inside buf.
   */
  public void DrawToPixels(int[] buf,int offx,int offy,int bufw,int bufh,int[] image,int w,int h)
  {
    for(int y=0;y<h;y++)
      for(int x=0;x<w;x++)
      {
        int p=image[y*w+x];
        if(((p>>24)&255)<128)
          continue;
        buf[(y+offy)*bufw+x+offx]=p;
      }
  }

  /**
   * Where alphas is 128 or more the pixel is kept unchanged, alpha included; otherwise it becomes
   * 0. For example, mask 127 gives 0 and mask 200 keeps the pixel.
   */
  int[] CreateTransPixels(int[] pixels,int[] alphas,int w,int h)
  {
    int[] t=new int[w*h];
    int count=w*h;
    for(int j=0;j<count;j++)
    {
      if(alphas[j]<128)
        t[j]=0;
      else { t[j]=pixels[j]; }
    }

    return t;
  }

  /**
   * Returns an h, s, l triple per pixel. h lies in (0,1] as hue sector over 6, or -1 for gray (max
   * equals min), where s stays 0. For pure red, d=1 and the r==cmax, g==cmin branch gives 5+1=6,
   * so h=1, s=1 and l is just above 0.5. Pure green gives 1+1=2, so h=1/3.
   */
  double[] PixelToHSL(int[] pixels)
  {
    double[] hsl=new double[pixels.length*3];

    for(int k=0;k<pixels.length;k++)
    {
      double r=((pixels[k]>>16)&0xff)/255.0;
      double g=((pixels[k]>>8)&0xff)/255.0;
      double b=((pixels[k])&0xff)/255.0;
      double cmax=Math.max(r,Math.max(g,b));
      double cmin=Math.min(r,Math.min(g,b));

      double h=-1,s=0;
      double l=(.5+EPSILON)*(cmin+cmax);
      double d=cmax-cmin;

      if(d!=0)
      {
        // Chroma is divided by max+min at lightness up to 0.5, and by 2-max-min above it.
        s=d/(l<=0.5?cmin+cmax:2.0-cmax-cmin);
        if(r==cmax)
        {
          if(g==cmin)
            h=5+(cmax-b)/d;
          else
            h=1-(cmax-g)/d;
        }
        else if(g==cmax)
        {
          if(b==cmin)
            h=1+(cmax-r)/d;
          else
            h=3-(cmax-b)/d;
        }
        else
        {
          if(r==cmin)
            h=3+(cmax-g)/d;
          else
            h=5-(cmax-r)/d;
        }

        h/=6;
      }

      hsl[3*k+0]=h;
      hsl[3*k+1]=s;
      hsl[3*k+2]=l;
    }

    return hsl;
  }

  /**
   * All grabbers start before any is waited on, so the images load concurrently; they are then
   * collected in order and rebuilt as memory images through CreateImage. It returns null if a grab
   * aborts, or on shutdown when monitor is set. An exception from one grab leaves that slot null
   * and the loop goes on.
   */
  Image[] CopyImages(Image[] images,boolean monitor)
  {
    int count=images.length;
    int n;
    
    Image[] ret=new Image[count];

    // create PixelGrabbers for all:
    PixelGrabber[] pgs=new PixelGrabber[count];
    for(n=0;n<count;n++)
    {
      // Width and height of -1 grab the whole image, whatever size it turns out to be.
      pgs[n]=new PixelGrabber(images[n],0,0,-1,-1,true);
      pgs[n].startGrabbing();
    }

    for(n=0;n<count;n++)
    {
      if(monitor && mApplet.mShutdown)
        return null;

      try
      {
        pgs[n].grabPixels();

        if((pgs[n].getStatus()&ImageObserver.ABORT)!=0)
        {
          // With monitor set, n indexes mImageNames, so the input array must be in that order.
          if(monitor)
            System.err.println("Failed to load image "+mImageNames[n]);
          else
            System.err.println("CopyImages Failed to copy image #"+n);

          return null;
        }

        ret[n]=CreateImage((int[])pgs[n].getPixels(),pgs[n].getWidth(),pgs[n].getHeight());

        if(monitor)
        {
          mLoadedResCount++;
          // For example, after 5 sounds and 10 images out of 36, progress is 75*15/36 = 31.25.
          mProgressPercent=75.0*mLoadedResCount/mTotalResCount;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    return ret;
  }

  protected void finalize() throws Throwable
  {
    System.out.println("Resources finalized");
  }

  /**
   * Wraps w*h row-major ARGB pixels in a MemoryImageSource and waits on the image through
   * WaitForImage.
   */
  Image CreateImage(int[] pixels,int w,int h)
  {
    MemoryImageSource mis=new MemoryImageSource(w,h,pixels,0,w);
    Image img=mApplet.createImage(mis);
    WaitForImage(img);
    return img;
  }

  /**
   * Runs a fixed sequence: early sounds, images, pixel processing, number and board images, then
   * late sounds. Each step reads arrays filled by earlier ones. An exception not caught locally
   * ends the thread with mLoaded still false.
   */
  public void run()
  {
    try
    {
      try
      {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      }
      catch(Exception e) {}

      mBrokenFilter=BrokenFilter();

      mTotalResCount=OPTIONAL_SOUND_START+mImageNames.length;
      mLoadedResCount=0;

      int n=0;

      while(!mApplet.mShutdown)
      {
        try
        {
          // Each clip is played and stopped at once; a failure still counts the slot, which then
          // stays null.
          mSounds[n]=mApplet.getAudioClip(mApplet.getCodeBase(),"sounds/"+mSoundNames[n]);
          mSounds[n].play();
          mSounds[n].stop();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }

        mNumSoundsLoaded++;
        mLoadedResCount++;
        mProgressPercent=75.0*mLoadedResCount/mTotalResCount;
        n++;

        // Stops after the early sounds. A shutdown ends the loop sooner, and CopyImages then
        // returns null, which ends the thread.
        if(n>=OPTIONAL_SOUND_START)
          break;
      }

      // start looping background sound:
      if(mSounds[0]!=null && System.getProperty("os.name").startsWith("Win"))
        mSounds[0].loop();

      {
        // Requests every image under images/ and replaces them in mImages with memory copies;
        // sound 0 was set looping beforehand, only when os.name starts with Win.
        Image[] imagesArray=new Image[mImageNames.length];

        // load images:
        for(n=0;n<mImageNames.length;n++)
          imagesArray[n]=mApplet.getImage(mApplet.getCodeBase(),"images/"+mImageNames[n]);

        // copy to memory:
        long start=System.currentTimeMillis();
        mImages=CopyImages(imagesArray,true);
        if(mImages==null)
        {
          System.out.println("Resource loading aborted");
          return;
        }
        System.out.println("Image loading time: "+(System.currentTimeMillis()-start));
      }

      long start=System.currentTimeMillis();

      int count=0;
      // 22 mask splits, 9 tint passes, 18 light images and 5 special images give 54 steps; count
      // matches unless the tint block throws and skips its remaining colors.
      int total=NUM_ICONS+NUM_COLORS+2*NUM_COLORS+NUM_SPECIAL;

      // break up masks:
      int[] masks=GetAlphaPixels(mImages[IMAGE_MASKS]);
      for(n=0;n<NUM_ICONS;n++)
      {
        mAlphaPixels[n]=new int[32*32];
        for(int y=0;y<32;y++)
          System.arraycopy(masks,n*32+y*32*NUM_ICONS,mAlphaPixels[n],y*32,32);
        count++;
        mProgressPercent=75+25.0*count/total;
      }

      // create colored icon pixels:
      PixelGrabber pgImage=new PixelGrabber(mImages[IMAGE_ICONS],0,0,32*NUM_ICONS,32,true);
      try
      {
        pgImage.grabPixels();
        int[] stripPixels=(int[])pgImage.getPixels();

        for(n=0;n<NUM_COLORS;n++)
        {
          int pixelCount=32*32*NUM_ICONS;
          int[] tintedPixels=new int[pixelCount];

          for(int j=0;j<pixelCount;j++)
          {
            int p=stripPixels[j];
            int r=(p>>16)&0xff;
            int g=(p>>8)&0xff;
            int b=p&0xff;
            // Each channel is scaled by tint/256; for example, channel 200 with tint 64 gives
            // 12800>>8 = 50. Alpha is forced to 255, so transparency comes only from the masks.
            int nr=(r*mColors[n][0])>>8;
            int ng=(g*mColors[n][1])>>8;
            int nb=(b*mColors[n][2])>>8;
            if(nr>255)
              nr=255;
            if(ng>255)
              ng=255;
            if(nb>255)
              nb=255;

            tintedPixels[j]=0xff000000|(nr<<16)|(ng<<8)|nb;
          }

          // split into the single icons:
          for(int i=0;i<NUM_ICONS;i++)
          {
            int[] thisPixels=new int[32*32];
            for(int y=0;y<32;y++)
              System.arraycopy(tintedPixels,i*32+y*32*NUM_ICONS,thisPixels,y*32,32);
            // mIconPixels keeps the opaque tinted icon, and the transparent variant applies icon
            // i's mask.
            mIconPixels[i][n]=thisPixels;

            // create transparent version:
            mIconPixelsWithTrans[i][n]=CreateTransPixels(thisPixels,mAlphaPixels[i],32,32);
          }

          // create transparent strip image of all icons:
          mIconsImage[n]=CreateTransImage(tintedPixels,GetAlphaPixels(mImages[IMAGE_MASKS]),32*NUM_ICONS,32);

          mProgressPercent=75.0+25.0*(++count)/total;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      // make light images:
      for(n=0;n<NUM_COLORS;n++)
      {
        for(int i=0;i<2;i++)
        {
          // create image and pixel grabber:
          mLightImages[n][i]=MonitoredCreateImage(new FilteredImageSource(mImages[IMAGE_LIGHT+i].getSource(),new TileColorFilter(mColors[n][0],mColors[n][1],mColors[n][2])));

          try
          {
            // An exception here leaves mLightPixels[n][i] null, but progress still advances.
            PixelGrabber pg=new PixelGrabber(mLightImages[n][i],0,0,mLightImages[n][i].getWidth(mApplet),mLightImages[n][i].getHeight(mApplet),true);
            pg.grabPixels();
            mLightPixels[n][i]=(int[])pg.getPixels();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }

          mProgressPercent=75.0+25.0*(++count)/total;
        }
      }

      // make images, masks, and pixels for special images:
      for(int i=0;i<NUM_SPECIAL;i++)
      {
        // Base image i+8 pairs with mask i+13, and each transparent image is sized from its base
        // image.
        mSpecialPixels[i]=GetPixels(mImages[i+SPECIAL_BASE_START]);
        mSpecialAlphaPixels[i]=GetAlphaPixels(mImages[i+SPECIAL_MASK_START]);
        mSpecialImages[i]=CreateTransImage(mSpecialPixels[i],mSpecialAlphaPixels[i],mImages[i+SPECIAL_BASE_START].getWidth(null),mImages[i+SPECIAL_BASE_START].getHeight(null));

        mProgressPercent=75.0+25.0*(++count)/total;
      }

      // Not counted in the progress total.
      MakeNumberImages();

      // make special board images:
      GoldFilter goldFilter=new GoldFilter();
      // The board images are built from filters and are neither registered nor waited on here.
      FilteredImageSource fis=new FilteredImageSource(mImages[IMAGE_BACKGROUND].getSource(),new HiliteFilter(1.3));
      mBoardHiliteImage=mApplet.createImage(fis);
      fis=new FilteredImageSource(mImages[IMAGE_BACKGROUND].getSource(),goldFilter);
      mBoardGoldImage=mApplet.createImage(fis);
      // Brightens the gold board image, as mBoardHiliteImage brightens the background.
      fis=new FilteredImageSource(mBoardGoldImage.getSource(),new HiliteFilter(1.3));
      mBoardGoldHiliteImage=mApplet.createImage(fis);

      // A mismatch means a counted step threw before its increment.
      if(count!=total)
        System.out.println("Filter count mismatch, count="+count+"  total="+total);

      int time=(int)(System.currentTimeMillis()-start);

      System.out.println("Filter time: "+time);
      // More than 3.5 seconds of processing marks the filter as slow.
      if(time>3500)
        mSlowFilter=true;

      System.out.println("Broken filter? "+mBrokenFilter);
      System.out.println("Slow filter? "+mSlowFilter);

      // finished resource loading:
      mProgressPercent=100.0;
      // Set before the late sounds load, so mSounds entries from OPTIONAL_SOUND_START on may still
      // be null.
      mLoaded=true;

      // These sounds don't change progress, and a shutdown stops the loop between sounds.
      for(n=OPTIONAL_SOUND_START;n<mSoundNames.length;n++)
      {
        if(mApplet.mShutdown)
          break;

        try
        {
          mSounds[n]=mApplet.getAudioClip(mApplet.getCodeBase(),"sounds/"+mSoundNames[n]);
          mSounds[n].play();
          mSounds[n].stop();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }

        mNumSoundsLoaded++;
      }

      System.out.println("Resource thread exiting");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println("Resource thread failed due to exception!");
    }
  }

  /**
   * Removing the image lets any WaitForImage call on it return true.
   */
  synchronized void ImageReady(Image img)
  {
    // remove from wait list:
    mImagesWaitingOn.removeElement(img);

    notifyAll();
  }

  /**
   * Blends each channel linearly, so frac 0 gives p1 and 1 gives p2, and alpha is the larger of
   * the two. For example, red 200 and 0 at frac 0.25 gives 150. Both arrays need w*h entries, and
   * channels stay within 0 to 255 only for frac in 0 to 1.
   */
  public int[] FadeBetween(int[] p1,int[] p2,int w,int h,double frac)
  {
    int[] ret=new int[w*h];
    for(int y=0;y<ret.length;y++)
    {
      int pp1=p1[y];
      int pp2=p2[y];
      
      int b1=(pp1&255);
      int g1=(pp1>>8)&255;
      int r1=(pp1>>16)&255;
      int a1=(pp1>>24)&255;

      int b2=(pp2&255);
      int g2=(pp2>>8)&255;
      int r2=(pp2>>16)&255;
      int a2=(pp2>>24)&255;

      int r=(int)(r1*(1-frac)+r2*frac);
      int g=(int)(g1*(1-frac)+g2*frac);
      int b=(int)(b1*(1-frac)+b2*frac);
      int a=Math.max(a1,a2);

      ret[y]=b|(g<<8)|(r<<16)|(a<<24);
    }

    return ret;
  }

  /**
   * Grabs the whole image as default ARGB; returns null if the grab throws, and the image's size
   * must already be known.
   */
  int[] GetPixels(Image img)
  {
    int[] result=null;

    try
    {
      PixelGrabber pg=new PixelGrabber(img,0,0,img.getWidth(mApplet),img.getHeight(mApplet),true);
      pg.grabPixels();
      result=(int[])pg.getPixels();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * The blue channel becomes a mask value from 0 to 255 that later code compares with 128; returns
   * null if the grab throws.
   */
  int[] GetAlphaPixels(Image img)
  {
    int[] result=null;

    try
    {
      int w=img.getWidth(mApplet);
      int h=img.getHeight(mApplet);
      PixelGrabber pg=new PixelGrabber(img,0,0,w,h,true);
      pg.grabPixels();
      result=new int[w*h];
      int[] p=(int[])pg.getPixels();

      // use the blue channel as alpha value:
      for(int i=0;i<w*h;i++)
      {
        result[i]=(p[i])&255;
      }

      return result;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Converts h, s, l triples back to opaque ARGB. q and pt are the high and low channel levels; in
   * hue sector (int)(6h), one channel is q, one is pt, and the third ramps by the fractional part
   * of 6h. h=1, as PixelToHSL gives for pure red, falls to default, which matches sector 0 with
   * frac 0, so red returns as (255,0,0). Gray, with s 0 or h -1, becomes round(255*l) in every
   * channel.
   */
  int[] HSLToPixel(double[] hsl)
  {
    int[] p=new int[hsl.length/3];

    for(int k=0;k<hsl.length/3;k++)
    {
      double h=hsl[k*3+0];
      double s=hsl[k*3+1];
      double l=hsl[k*3+2];

      int r,g,b;
      double q=(l<=.5?(l*(1+s)):(l+s-l*s));

      if(s==0 || h==-1)
        r=g=b=(int)(255*l+.5);
      else
      {
        double pt=2*l-q;
        double frac=6*h-Math.floor(6*h);
        double up=pt+(q-pt)*frac;
        double down=q-(q-pt)*frac;
        double rr,gg,bb;

        // pick the components by hue sector:
        switch((int)(6*h))
        {
          case 0: rr=q; gg=up; bb=pt; break;
          case 1: rr=down; gg=q; bb=pt; break;
          case 2: rr=pt; gg=q; bb=up; break;
          case 3: rr=pt; gg=down; bb=q; break;
          case 4: rr=up; gg=pt; bb=q; break;
          case 5: rr=q; gg=pt; bb=down; break;
          default: rr=q; gg=up; bb=pt; break;
        }

        r=(int)(255*rr+.5);
        g=(int)(255*gg+.5);
        b=(int)(255*bb+.5);

        if(r>255) r=255;
        if(g>255) g=255;
        if(b>255) b=255;
      }

      p[k]=0xff000000|(r<<16)|(g<<8)|b;
    }

    return p;
  }

  /**
   * Returns at once; callers watch mProgressPercent and mLoaded to follow the loading.
   */
  public void Start()
  {
    // creates the resource loading thread:
    Thread thread=new Thread(this);
    thread.start();
  }
}
