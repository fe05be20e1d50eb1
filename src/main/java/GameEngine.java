import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameEngine extends FullCanvas implements Runnable {

  
   static short lastAlarmCount = 0;
  
   static short failCountdown = 0;
  
   static Random random = new Random();
  
   static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
   static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
   static int stateTimer = 0;
  
   static int loadProgress = 0;
  
   static int screenState = 8;
  
   static int menuMode = 0;
  
   static boolean paused = false;
  
   static boolean fadingOut = false;
  
   static int cameraTargetX;
  
   static int cameraTargetY;
  
   static int cameraBiasY;
  
   static Image overlayImage;
  
   static Image arrowImage;
  
   static Actor cameraTarget;
  
   static Actor player;
  
   static int missionNumber = 1;
  
   static int[] missionUnlocked = { 1, 1, 1 };
   
   static int[] stats;
  
   static int facadeMode;
  
   static int difficulty = 0;
  
   // Veteran mode unlockable status (0=locked, 1=playable)
   static int veteranUnlocked = 0;
  
   // set when finishing the last mission unlocks the next difficulty
   static boolean veteranActive = false;

   // Menu state 
   static int menuIndex;
  
   static int subMenuMode;
  
   static int briefingIndex;
   static String[] mainMenuItems = {"Continue", "New Game", "Options", "About", "Exit"};
   static String[] optionLabels = {"Sound Off","Normal facade","Hints On","Help","Back","Sound On","Game facade","Hints Off"};
   static String[] difficultyNames={"Recruit", "Veteran"};
   static String[] pauseItems = {"Resume", "--Sound--", "--Hints--", "Menu", "Exit"};
   static String version;

   //Splinter Cell Credit
   static String[][] credits = {
      {"\u0002(c) 2003 Acme Mobile",
       "All Rights Reserved",
       "Acme Mobile and Acme Mobile logo",
       "are registered trademarks",
       "of Acme Mobile",
       "under license by",
       "Contoso Media"},
      {"",
       "",
       "",
       "Splinter Cell is a trademark",
       "of Contoso Media",
       "in the US and/or",
       "other countries"},
      {"",
       "",
       "",
       "also available on",
       "PC CD ROM and on your",
       "Next-Gen Console",
      "\u0002www.contoso.example"},
      };
  
   static String[] tutorialPages = {
         "\u0001ACROBATICS\n\n  4 to move left\n  6 to move right\n  2 to jump\n  8 to crouch\n  8 again to suspend",
         "\u0001ACTION\n\n5 to shoot or\n   to activate a computer\n7 or 9 to use\n   flash grenades",
         "\u0001STEALTH\n\nPress the jump key\n   on a dark niche to hide\nUse the 0 key to activate\n   the thermoptic goggles",
         "\u0001INGAME\n\nLeft or right menu keys\n  to open the pause menu" };
   static String[] creditLines = {
            "\u0001Splinter Cell", 
            "Extended Ops", 
            "\u0001v", 
            "*", 
            "\u0002(c) ACME MOBILE 2003", 
            "*", 
            "\u0001Info and support:", 
            "-", 
            "\u0002WWW.ACME.EXAMPLE", 
            "\u0002support@acme.example", 
            "*", 
            "\u0001Producer:", 
            "-", 
            "Alex Reed", 
            "*", 
            "\u0001Game Design:", 
            "-",
            "Sam Porter", 
            "*", 
            "\u0001Programming:", 
            "-",
            "Chris Vale", 
            "Dana Holt", 
            "*", 
            "\u0001Graphics:", 
            "-",
            "Robin Hale", 
            "*", 
            "\u0001Sound:", 
            "-",
            "Jordan Frost", 
            "*", 
            "\u0001Quality Assurance:", 
            "-",
            "Casey Lund",
            "Morgan Pike",
            "Taylor Brook",
            "Jamie Rowe", 
            "*", 
            "SplinterCell TM",
            "is licensed to", 
            "\u0001Contoso Media", 
            "All Rights Reserved", 
            "*" };
  
   static String resourcePath;
  
   static int resourceCount;
  
   static int[] resourceOffsets;
  
   static int resourceDataStart;
  
   static int[] resourceSizes;
  
   static int[] logoOffsets = { 0, 261, 1925, 2410, 2674 };
  
   static int[] logoLengths = { 261, 1664, 485, 264, 826 };
  
   static int checkpointX = -1;
  
   static int checkpointY = -1;
  
   static boolean checkpointFlag = false;
  
   static short[] savedLiftPositions;
   
   static short[] savedDoorFrames;

   static byte[] paletteModes = { 1, 2, 1, 2, 2, 0, 2, 2, 2, 1, 2, 3, 3, 2, 3, 3, 2, 1 };
   static boolean hintsOn=true;
   static int messageIndex=-1;
   static int messageAnim;
   static int messageDirection;
   static Image textImage = null;
   static int pageIndex=0;
   static int pageBase=0;
   static byte[] pageList = null;
   static int promptType=0;
   static int promptTimer=0;
   static int lastHealth=0;
   static int lastDetectCount=0;
   static int flashTimer=0;
   static int progressTimer=0;
   static boolean progressDone=false;
   static int fadeTimer=0;
   static boolean noDamageTaken=true;
   static Actor[] actors=null;
   static Actor[] effects=null;
   static Actor[] decorations=null;
   static int decorationCount = 0;
   static int tileCount=0;
   static byte[] tileTypes=null;
   static short[] unusedShorts=null;
   static short[] tileBuffer=new short[256];
   static byte[] tileData;
   static short[] normalPalette;
   static short[] alternatePalette;
   static Image viewBuffer=null;
   static Graphics viewGraphics=null;
   static DirectGraphics directView=null;
   static boolean viewValid=false;
   static int lastCameraX=-128;
   static int lastCameraY=-128;
   static int tileOffsetX;
   static int tileOffsetY;
   static int tileColumn;
   static int tileRow;
   static int mapWidth=0;
   static int mapHeight=0;
   static byte[] mapTiles=null;
   static String[] briefingLines=null; 
   static boolean lastFreeCamera=false;
   static boolean freeCamera=false;
   static int lastToggleTime=0;
   static int panStartX=0;
   static int freeCameraX=0;
   static int freeCameraY=0;
   static int drawLayer=0;
   static int keysHeld=0;
   static int keysPressed=0;
   static int keysReleased=0;
   static int keyState=0;
   static int keysBuffered=0;
   static int inputLockTimer=0;
   static int frameCounter;
   static long frameStartMillis;
   static boolean timerRunning;
   static boolean spriteCacheValid=false;
   static byte[] glyphBits=new byte[768];
   static byte[] glyphWidths=new byte[96];
   static byte[] glyphHeights=new byte[96];
   static short[] glyphRow=new short[64];
   static short textColor=-2064;

   static String errorMessage = null;
   static Exception lastError = null;

   static boolean compatMode = false;
  
   static int unusedCounterH = 0;
  
   static int unusedCounterK = 0;
  
   static long lastSaveTime = 0;
  
   static long lastLoadTime = 0;
  
   static byte[][] soundData;
  
    // Whether sound is on (saved with the progress)
   static boolean soundOn = true;
  
    // The currently loaded sound
   static Sound currentSound = null;
  
    // The id of the currently loaded sound
   static int currentSoundIndex = -1;

  
    // CONSTRUCTOR
   GameEngine() {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    
    new Thread(this).start();
   }

  
   private static final boolean loadResourceTable(String path) {
   resourcePath = path;
   try {
    InputStream stream = random.getClass().getResourceAsStream(path);
    System.gc();
    resourceCount = stream.read() & 0xff;
    resourceCount += (stream.read() & 0xff) << 8;
    resourceDataStart = 2 + 4 * resourceCount;
    resourceOffsets = new int[resourceCount];
    resourceSizes = new int[resourceCount];
    for (int idx = 0; idx < resourceCount; idx++) {
     resourceOffsets[idx] = stream.read() & 0xff;
     resourceOffsets[idx] += (stream.read() & 0xff) << 8;
     resourceOffsets[idx] += (stream.read() & 0xff) << 16;
     resourceOffsets[idx] += (stream.read() & 0xff) << 24;
     if (idx != 0)
      resourceSizes[idx - 1] = resourceOffsets[idx] - resourceOffsets[idx - 1];

    }
    stream.close();
    System.gc();
    return true;
   } catch (Exception ex) {
    return false;
   }
   }

  
   private static final byte[] readChunk(int index) {
   if (index < 0 || index >= resourceCount)
    return null;
   byte[] chunk = null;
   try {
    InputStream stream = random.getClass().getResourceAsStream(resourcePath);
    stream.skip(resourceOffsets[index] + resourceDataStart);
    chunk = new byte[resourceSizes[index]];
    new DataInputStream(stream).readFully(chunk);
    stream.close();
   } catch (Exception ex) {
   }
   System.gc();
   return chunk;
   }

  
   private static final Image loadImage(int index) {
   byte[] chunk = null;
   try {
    InputStream stream = random.getClass().getResourceAsStream("/i");
    stream.skip(logoOffsets[index]);
    chunk = new byte[logoLengths[index]];
    new DataInputStream(stream).readFully(chunk);
    stream.close();
   } catch (Exception ex) {
   }
   Image image = null;
   try {
    image = Image.createImage(chunk, 0, logoLengths[index]);
   } catch (Exception ex) {
   }
   System.gc();
   return image;
   }

  
   private static final short[] transformPalette(int mode, short[] source) {
   if (mode < 0)
    return source;
   if (mode == 0)
    return null;
   short[] result = new short[source.length];
   switch (mode) {
    case 1:
     for (int idx = 0; idx < source.length; idx++)
      result[idx] = (short) ((source[idx] | 0xf30) & 0xfff0);

     break;

    case 2:
     for (int idx = 0; idx < source.length; idx++)
      result[idx] = (short) ((source[idx] | 0x3f) & 0xf0ff);

     break;

    case 3:
     for (int idx = 0; idx < source.length; idx++)
      result[idx] = (short) ((source[idx] | 0x0f) & 0xf0f0);

     break;

    case 4:
     for (int idx = 0; idx < source.length; idx++) {
      int top = source[idx] & 0xf000;
      int red = (source[idx] & 0xf00) >> 8;
      int green = (source[idx] & 0xf0) >> 4;
      int level = (red + (source[idx] & 0xf) + green) / 3 & 0xf;
      result[idx] = (short) (level << 8 | level << 4 | level | top);
     }

     break;
    default:
     break;
   }
   return result;
   }

  
   private void loadAssets() {
   persistProgress(false);

   // pause menu labels
   if (soundOn)
    pauseItems[1] = "Sound On";
   else
    pauseItems[1] = "Sound Off";
   if (hintsOn)
    pauseItems[2] = "Hints On";
   else
    pauseItems[2] = "Hints Off";
   Actor.alert = 0;
   version = cMIDlet.instance.getAppProperty("MIDlet-Version");
   System.gc();
   Sprite.sprites = new Sprite[18];
   for (int idx = 0; idx < 18; idx++)
    Sprite.sprites[idx] = new Sprite(idx);

   System.gc();
   loadProgress = 10;
   repaint();
   serviceRepaints();
   loadResourceTable("/s");
   byte[] chunk = null;
   try {
    int total = 0;
    for (int idx = 0; idx <= 12; idx++)
     total += resourceSizes[idx];

    InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
    stream.skip(resourceOffsets[0] + resourceDataStart);
    System.gc();
    chunk = new byte[total];
    new DataInputStream(stream).readFully(chunk);
    stream.close();
    System.gc();
   } catch (Exception ex) {
   }
   loadProgress = 30;
   repaint();
   serviceRepaints();
   int offset = 0;
   int spriteIndex = 0;
   try {
    for (; spriteIndex < 13; spriteIndex++) {
     Sprite.sprites[spriteIndex].load(chunk, offset);
     offset += resourceSizes[spriteIndex + 0];
     Sprite sprite = Sprite.sprites[spriteIndex];
     sprite.palettes[sprite.paletteCount] = transformPalette(paletteModes[spriteIndex],
       sprite.palettes[0]);
     sprite.paletteCount++;
    }

   } catch (Exception ex) {}
   System.gc();
   loadProgress = 50;
   repaint();
   serviceRepaints();

    //Load sprite 15
   loadSprite(15, "/spetsnaz");
   //Load sprite 13
   loadSprite(13, "/mood");
   //Load sprite 14
   loadSprite(14, "/gatling");
   //Load sprite 16
   loadSprite(16, "/obj_fan");
   //Load sprite 17
   loadSprite(17, "/obj_arrows");
   

   loadResourceTable("/d");

   loadProgress = 60;
   repaint();
   serviceRepaints();
   try {
    soundData = new byte[13][];
    for (int idx = 0; idx < 13; idx++)
     soundData[idx] = readChunk(idx + 2);

   } catch (Exception ex) {
   }
   System.gc();
   playSound(7);
   loadProgress = 80;
   repaint();
   serviceRepaints();
   loadLevelData();

   loadResourceTable("/l");

   loadProgress = 85;
   repaint();
   serviceRepaints();
   tileBuffer = new short[256];
   viewBuffer = Image.createImage(144, 112);
   System.gc();
   viewGraphics = viewBuffer.getGraphics();
   directView = DirectUtils.getDirectGraphics(viewGraphics);
   System.gc();
   loadProgress = 90;
   repaint();
   serviceRepaints();
   savedLiftPositions = new short[16];
   savedDoorFrames = new short[16];
   actors = new Actor[64];
   effects = new Actor[32];
   decorations = new Actor[16];
   cameraTarget = new Actor();
   player = new Actor(1, 0, cameraTarget, 0, 0, 0, true, null);
   stats = new int[6];
   resetSpawns();
   loadProgress = 100;
   repaint();
   serviceRepaints();
   frameStartMillis = System.currentTimeMillis();

   arrowImage = loadImage(0);
   waitMillis(1000L);
   credits = null;
   System.gc();

    //go to the main menu
   menuIndex = veteranUnlocked == 0 && missionUnlocked[0] <= 1 ? 1 : 0;
   keysPressed = 0;
   inputLockTimer = 6;
   stateTimer = 0;
   screenState = 4;

   }

  
   static final void showMessage(int index) {
   if (!hintsOn)
    return;
   messageIndex = index;
   messageAnim = 0;
   messageDirection = 1;
   screenState = 18; //goes to state 18
   fadingOut = true;
   }

  
   private void drawState(Graphics graphics) {
   DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
   DeviceControl.stopVibra();
   DeviceControl.setLights(0, 100);
   graphics.setClip(0, 0, 128, 128);
   switch (screenState) {
    case 17:
     graphics.setColor(-16777216);
     graphics.fillRect(0, 0, 128, 128);

     graphics.setColor(-8913152);
     graphics.fillRect(0, 2, 128, 1);
     graphics.fillRect(0, 19, 128, 1);

     graphics.setFont(boldFont);
     graphics.drawString("Reward", 64, 4, 17);

     graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
     graphics.drawString("New difficulty", 64, 36, 17);
     graphics.drawString("level", 64, 52, 17);
     graphics.drawString("available!", 64, 68, 17);
     if ((keysPressed & 0x2086) != 0) {
      stateTimer = 0;
      screenState=0x10;
     }
     break;
     
    case 0:
     drawGameplay(graphics);
     break;

    case 18:
     //animated message window
     if (keysPressed != 0 && messageAnim > 24)
      messageDirection = 0;
     if (messageDirection == 0) {
      if (messageAnim >= 8)
       messageAnim -= 8;
      else {
       fadingOut = false;
       inputLockTimer = 6;
       screenState = 0;
      }
     } else if (messageAnim <= 24)
      messageAnim += 8;
     renderWorld(graphics);

     directGraphics.setARGBColor(-1073713152);
     graphics.fillRect(0, 64 - messageAnim, 128, messageAnim + messageAnim);
     directGraphics.setARGBColor(-1065353345);
     graphics.drawRect(-1, 63 - messageAnim, 129, messageAnim + messageAnim + 1);
     graphics.setClip(0, 64 - messageAnim, 128, messageAnim + messageAnim);

     drawLines(graphics, briefingLines[messageIndex], 64, 64, 17, true);

     graphics.setClip(0, 0, 128, 128);
     break;

    case 3: // mission loading screen
     stateTimer++;
     if (stateTimer == 1) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 128);
      drawText(graphics, "loading...", 5, 5, 20);
      graphics.setFont(smallFont);
      graphics.setColor(-8913152);
      graphics.drawString("Mission " + missionNumber, 64, 42, 17);
      if (missionNumber == 3 || missionNumber == 6)
       {
          graphics.drawString("No weapon", 64, 64, 17);
          graphics.drawString("available!", 64, 74, 17);
       }
      else if (difficulty > 0)
       {
          graphics.drawString("Do not trigger", 64, 64, 17);
          graphics.drawString("any alarm!", 64, 74, 17);
       }
      overlayImage = null;
      System.gc();
     } else {
      frameStartMillis = System.currentTimeMillis();
      for (int idx = 0; idx < 6; idx++)
       stats[idx] = 0;
      DeviceControl.stopVibra();
      Sprite.sprites[15].pixelData = null;
      Sprite.sprites[13].pixelData = null;
      Sprite.pixelBuffer = null;
      mapTiles = null;
      briefingLines = (String[]) null;
      System.gc();

      loadMap();
      loadBriefing();
      loadLevel();
      
      releaseSprite(15);
      releaseSprite(13);
      
      
      System.gc();
      loadSprite(15, "/spetsnaz");
      System.gc();
      loadSprite(13, "/mood");
      System.gc();
      Sprite.pixelBuffer = new short[2048];
      persistProgress(true);
      playSound(8);
      waitMillis(1500L);
      inputLockTimer = 6;
      pageIndex = 0;
      screenState = 9; //read briefing
     }
     break;

    case 1:
     stateTimer++;
     if (stateTimer == 1) {

      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);

      overlayImage = null;
      System.gc();
      overlayImage = loadImage(1);
      if (overlayImage != null)
       graphics.drawImage(overlayImage, 64, 19, 20);

      overlayImage = null;
      System.gc();

      overlayImage = null;
      System.gc();
      overlayImage = loadImage(4);
      if (overlayImage != null)
       graphics.drawImage(overlayImage, 5, 7, 20);

      overlayImage = null;
      System.gc();
     } else if (stateTimer == 2)
      loadAssets();

     graphics.setClip(103, 118, 25, 10);
     int barWidth = loadProgress * 18 / 100;
     drawText(graphics, "loading", 104, 119, 20);

     graphics.setColor(-13619152);
     graphics.drawLine(104, 125, 122, 125);
     graphics.setColor(-8913152);
     graphics.drawLine(104, 125, 104 + barWidth, 125);
     System.gc();
     break;

    case 8:
     switch (stateTimer) {
      case 0:
       overlayImage = null;
       System.gc();
       overlayImage = loadImage(3);

       graphics.setColor(-1);
       graphics.fillRect(0, 0, 128, 128);
       graphics.drawImage(overlayImage, 17, 53, 20);


       break;

      case 16:
       loadFont();

       // intentional fall-through 
      case 45:
       graphics.setColor(-16777216);
       graphics.fillRect(0, 0, 128, 128);
       int page = stateTimer <= 44 ? 0 : 1;
       if (page == 0) {
      int lines=credits[page].length;
      for (int idx = 0; idx < lines; idx++)
          drawText(graphics, credits[page][idx], 64, 65 - (lines - 1) * 8 / 2 + idx * 8, 3);
        } else {
      int lines=credits[page].length;
      for (int idx = 0; idx < lines; idx++)
          drawText(graphics, credits[1][idx], 64, 65 - (lines - 1) * 8 / 2 + idx * 8 - 40, 3);
                int lines2=credits[page].length;
      for (int idx = 0; idx < lines2; idx++)
          drawText(graphics, credits[2][idx], 64, 65 - (lines2 - 1) * 8 / 2 + idx * 8 + 10, 3);
    }

       break;

      default:
       break;
     }
     stateTimer++;
     if (stateTimer == 104) {

      overlayImage = null;
      System.gc();
      screenState = 1; //loading assets
      stateTimer = 0;
     }
     break;

    case 4:
     drawMenu(graphics); //main menu
     break;

    case 10:
     stateTimer++;

     if (stateTimer == 1) {
      viewGraphics.setClip(0, 0, 128, 128);
      viewGraphics.setColor(-16777216);
      viewGraphics.fillRect(0, 0, 128, 128);

      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 128);
      viewGraphics.setColor(-12566464);
      viewGraphics.drawLine(0, 13, 128, 13);

      viewGraphics.setFont(smallFont);
      viewGraphics.setColor(-1);
      viewGraphics.drawString("Debriefing", 2, 2, 20);

      viewGraphics.setColor(-8913152);
      drawLines(viewGraphics, "GUARDS STUNNED:", 2, 18, 20, false);
      drawLines(viewGraphics, "BULLETS FIRED:", 2, 29, 20, false);
      drawLines(viewGraphics, "GUARDS KILLED:", 2, 40, 20, false);
      drawLines(viewGraphics, "ALARMS:", 2, 51, 20, false);
      drawLines(viewGraphics, "AGENTS LOST:", 2, 62, 20, false);
      drawLines(viewGraphics, "TIME:", 2, 73, 20, false);

      drawLines(viewGraphics, String.valueOf(stats[2]), 126, 18, 24, false);
      drawLines(viewGraphics, String.valueOf(stats[0]), 126, 29, 24, false);
      drawLines(viewGraphics, String.valueOf(stats[1]), 126, 40, 24, false);
      drawLines(viewGraphics, String.valueOf(stats[3]), 126, 51, 24, false);
      drawLines(viewGraphics, String.valueOf(stats[4]), 126, 62, 24, false);
     } else {
      graphics.drawImage(viewBuffer, 0, 0, 20);
      int sweep = stateTimer % 26 * 8 - 80;
      for (int idx = 0; idx < 10; idx++) {
       int shade = 64 + (idx << 4);
       graphics.setColor(shade, shade, shade);
       graphics.drawLine(sweep + idx * 4, 13, sweep + 80 - idx * 4, 13);
      }

      if (stateTimer % 3 > 0) {
       int seconds = stats[5] / 1000;
       int minutes = seconds / 60;
       int secs = seconds % 60;
       drawLines(graphics,
         " " + minutes / 10 % 10 + minutes % 10 + ":" + secs / 10 % 10 + secs % 10, 126, 73, 24, false);
      }
     }
     if ((keysPressed & 0x20e0) != 0)
      if (missionNumber == 7) {
       stateTimer = 0;
       if (veteranActive) {

        screenState = 17; //reward screen
        inputLockTimer = 6;

       } else {

        screenState = 16;
       }
      } else {
       screenState = 3;
       stateTimer = 0;
      }
     break;

    case 5:
     stateTimer++;

     if(soundOn) pauseItems[1]="Sound On";
     else pauseItems[1]="Sound Off";
    if(hintsOn) pauseItems[2]="Hints On";
    else pauseItems[2]="Hints Off"; 

      int boxX=25, boxY=51;
    if ((keysPressed & 0x402) != 0) {
     graphics.setClip(0, 0, 128, 128);
  graphics.setFont(smallFont);
  graphics.setColor(-13619152);
  for(int dy=-1;dy<=1;dy++)
      for(int dx=-1;dx<=1;dx++)
          graphics.drawString(pauseItems[menuIndex], dx+boxX+20, 16+dy+boxY + (menuIndex - 3) * 10, 20);
  graphics.setColor(-8913152);
  graphics.fillRect(boxX+9, 16+boxY + 2 + (menuIndex - 3) * 10, 4, 4);
  graphics.drawString(pauseItems[menuIndex], boxX+20, 16+boxY + (menuIndex - 3) * 10, 20);
     menuIndex--;
     if (menuIndex < 0)
      menuIndex = 4;
    } else if ((keysPressed & 0x10004) != 0) {
     graphics.setClip(0, 0, 128, 128);
  graphics.setFont(smallFont);
  graphics.setColor(-13619152);
  for(int dy=-1;dy<=1;dy++)
      for(int dx=-1;dx<=1;dx++)
          graphics.drawString(pauseItems[menuIndex], dx+boxX+20, 16+dy+boxY + (menuIndex - 3) * 10, 20);
  graphics.setColor(-8913152);
  graphics.fillRect(boxX+9, 16+boxY + 2 + (menuIndex - 3) * 10, 4, 4);
  graphics.drawString(pauseItems[menuIndex], boxX+20, 16+boxY + (menuIndex - 3) * 10, 20);
     menuIndex++;
     if (menuIndex > 4)
      menuIndex = 0;
    } else if ((keysPressed & 0x2060) != 0) {
     if (menuIndex == 0) {
      inputLockTimer = 10;
      keyState = keysHeld = keysPressed = 0;
      screenState = 0;
      persistProgress(true);
     } else if (menuIndex == 1)
      soundOn = !soundOn;
     else if (menuIndex == 2)
      hintsOn = !hintsOn;
     else if (menuIndex == 3) {
      screenState = 4;
      menuMode = 0;
     } else if (menuIndex == 4) {
      screenState = -1;
     }
     if (menuIndex != 1 && menuIndex != 2)
    menuIndex = (menuMode == 0 && veteranUnlocked == 0 && missionUnlocked[0] <= 1) ? 1 : 0;
     stateTimer = 0;
     break;
    }
    if (stateTimer == 1) {
     paused = true;
     renderWorld(graphics);
     paused = false;
     viewValid = false;

     directGraphics.setARGBColor(-16777216);
     graphics.fillRect(0, 0, 128, 15);
     graphics.fillRect(0, 113, 128, 15);
     
     drawLines(graphics, "Splinter Cell  v" + version,64, 3, 17, false);
     drawLines(graphics, "Difficulty: " + difficultyNames[difficulty],64, 125, 33, false);

     directGraphics.setARGBColor(-1073713152);
     graphics.fillRect(boxX+1, 28, 76, 65);

     directGraphics.setARGBColor(-1065353345);
     graphics.drawRect(boxX, 27, 77, 66);

     directGraphics.setARGBColor(-1073713152);
     graphics.fillRect(90, 98, 35, 10);

     directGraphics.setARGBColor(-1065353345);
     graphics.drawRect(89, 97, 36, 11);
     graphics.drawString("Select", 122, 107, 40);

     graphics.setFont(smallFont);
     graphics.setColor(-13619152);
    for(int idx=0;idx<5;idx++)
        for(int dy=-1;dy<=1;dy++)
            for(int dx=-1;dx<=1;dx++)
                graphics.drawString(pauseItems[idx], dx+boxX+20, 16+dy+boxY + (idx - 3) * 10, 20);
     graphics.setColor(-8913152);
    for(int idx=0;idx<5;idx++)
    {
        graphics.fillRect(boxX+9, 16+boxY + 2 + (idx - 3) * 10, 4, 4);
        graphics.drawString(pauseItems[idx], boxX+20, 16+boxY + (idx - 3) * 10, 20);
    }
    } else {
     graphics.setColor(-1);
     graphics.fillRect(boxX+9, 16+boxY + 2 + (menuIndex - 3) * 10, 4, 4);	
     graphics.setFont(smallFont);
     graphics.setColor(-1);
     graphics.drawString(pauseItems[menuIndex], boxX+20, 16+boxY + (menuIndex - 3) * 10, 20);
     if (stateTimer % 10 == 0) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(-16777216);
      graphics.drawString("Select", 122, 107, 40);
     }
     if (stateTimer % 10 - 1 == 0) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(-8913152);
      graphics.drawString("Select", 122, 107, 40);
     }
    }
    break;

    case 6:
     stateTimer++;
     int scroll;
     if ((keysPressed & 0x2086) != 0) {
      stateTimer = 0;
      screenState = 4;
      menuMode = 0;
     }

     scroll = stateTimer % 890;
     if (scroll > 830)
      scroll = 830;

     if (stateTimer == 1 || stateTimer == 2) {
      viewGraphics.setClip(0, 0, 128, 128);
      viewGraphics.setColor(-16777216);
      viewGraphics.fillRect(0, 0, 128, 128);
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 128);
      stateTimer = 3;
     } else {
      viewGraphics.setClip(0, 0, 128, 128);
      if (scroll < 830)
       viewGraphics.drawImage(viewBuffer, 0, -1, 20);
      viewGraphics.setColor(-16777216);
      viewGraphics.drawLine(0, 127, 128, 127);
     }
     int lineY = 103 - scroll;
     int minY = stateTimer != 3 ? 88 : -10;
     for (int idx = 0; idx < creditLines.length; idx++) {
      if (creditLines[idx].charAt(0) == '*')
       lineY += 48;
      else if (creditLines[idx].charAt(0) == '-')
       lineY += 4;
      else {
       lineY += 12;
       if (lineY <= 100 && lineY >= minY) {
        String line = creditLines[idx];
        if (idx == 2)
         line += version;
        textColor = -2064;
        drawLines(viewGraphics, line, 64, lineY, 17, false);
       }
      }
     }
     graphics.drawImage(viewBuffer, 0, 16, 20);
     break;

    case 9:
     if (keysPressed != 0)
      pageIndex++;
     if (pageIndex >= pageList.length) {
      for (int idx = 0; idx < pageList.length; idx++)
       briefingLines[pageBase + idx] = null;

      textImage = null;
      System.gc();
      inputLockTimer = 6;
      screenState = 0; //game
     } else {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 128);
      drawLines(graphics, briefingLines[pageBase + pageIndex], 15, 55, 20,true);
     }
     break;

    case 13:
     stateTimer++;
     if ((keysPressed & 0x2086) != 0) {
      screenState = 4;
      menuMode = 1;
      stateTimer = 0;
     } else if ((keysPressed & 0x1020) != 0) {
      briefingIndex--;
      if (briefingIndex < 0)
       briefingIndex = 0;
      stateTimer = 1;
     } else if ((keysPressed & 0x4040) != 0) {
      briefingIndex++;
      if (briefingIndex >= tutorialPages.length)
       briefingIndex = tutorialPages.length - 1;
      stateTimer = 1;
     }
     if (stateTimer == 1) {
      viewGraphics.setClip(0, 0, 128, 128);
      viewGraphics.setColor(-16777216);
      viewGraphics.fillRect(0, 0, 128, 128);
      drawLines(viewGraphics, tutorialPages[briefingIndex], 2, 2, 20, false);
      drawLines(viewGraphics,
        briefingIndex + 1 + "/" + tutorialPages.length, 127, 112, 40, false);
     } else {
      graphics.drawImage(viewBuffer, 0, 0, 20);
     }
     break;

    case 16:
     if (stateTimer == 0) {
      resetLevel();

      if (missionNumber == 8 && difficulty < 2) {
       overlayImage = null;
      } else {
       overlayImage = null;
       releaseSprite(15);
       releaseSprite(13);
      
      
       Sprite.pixelBuffer = null;
       System.gc();
       graphics.setColor(0);
       graphics.fillRect(0, 0, 128, 128);

       overlayImage = loadImage(1);
    if (overlayImage != null)
     graphics.drawImage(overlayImage, 64, 19, 20);

    overlayImage = null;
    System.gc();

    overlayImage = null;
    System.gc();
    overlayImage = loadImage(4);
    if (overlayImage != null)
     graphics.drawImage(overlayImage, 5, 7, 20);

    overlayImage = null;
    System.gc();
       overlayImage = loadImage(2);


    if (missionNumber == 7) {
     graphics.setClip((128 - overlayImage.getWidth()) / 2, 128 - overlayImage.getHeight() / 2, 128,
      overlayImage.getHeight() / 2);
     graphics.drawImage(overlayImage,(128 - overlayImage.getWidth()) / 2, 128 - overlayImage.getHeight(), 20);
    } else {
     graphics.setClip(0, 128 - overlayImage.getHeight() / 2 - 2, 128,
      overlayImage.getHeight() / 2);
     graphics.drawImage(overlayImage, 0, 128 - overlayImage.getHeight() / 2 - 2, 20);
    }

    graphics.setClip(0, 0, 128, 128);
    overlayImage = null;
    System.gc();
    
          
      
      loadSprite(15, "/spetsnaz");
      loadSprite(13, "/mood");
      Sprite.pixelBuffer = new short[2048];
      }
      stateTimer++;
     } else {
      // mission completed: unlock the next one and move on
      stateTimer = 0;
      inputLockTimer = 6;
      if (missionUnlocked[difficulty] <= missionNumber && missionUnlocked[difficulty] < 6)
       missionUnlocked[difficulty]++;
      resetSpawns();
      if (missionNumber == 7) {
       missionNumber = 1;
       screenState = 4;
       menuIndex = 1;
       if (veteranActive && difficulty < 2) {
        menuMode = 2;
        difficulty = veteranUnlocked;
       } else {
        menuMode = 0;
       }
      } else {
       missionNumber++;
       screenState = 10;

       veteranActive = false;
       if (missionNumber == 7 && difficulty == veteranUnlocked && veteranUnlocked < 1) {
        veteranActive = true;
        veteranUnlocked++;
        if (veteranUnlocked > 1)
         veteranUnlocked = 1;
        persistProgress(true);
       }
      }
      waitMillis(2000L);
     }
     break;

    default:
     break;
   }
   if (failCountdown > 1) {
    failCountdown--;
    int alpha = 255 * (7 - failCountdown) / 7;
    if (alpha > 200)
     alpha = 255;
    directGraphics.setARGBColor(packColor(alpha, 0, 0, 0));
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(-65536);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    graphics.drawString("MISSION FAILED", 64,
    (128 - graphics.getFont().getHeight()) / 2, 17);
   }
   return;
  }

  
   private void drawGameplay(Graphics graphics) {
   DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
   if ((keysPressed & 0x60) != 0) // soft keys
    if (failCountdown == 0) {
     menuIndex = 0;
     stateTimer = 0;
     screenState = 5;
     return;
    }
   if ((keysPressed & 0x80000) != 0) {
    lastHealth = -1;
    lastDetectCount = -1;
   }
   updateActors();
   int[] bounds = player.getBounds();

   cameraTargetX = -player.posX + ((player.flags & 0x1000000) == 0 ? 8192 : 24576);
   cameraTargetY = -bounds[3] + 10240 - cameraBiasY;
   if ((progressTimer > 0 || progressDone) && fadeTimer <= 0)
    if ((player.flags & 0x1000000) == 0)
    {
     cameraTargetX -= 4096; 
    }
    else
    {
      cameraTargetX += 4096; 
    }
      
   renderWorld(graphics);
   if (fadeTimer > 0) {
    fadeTimer--;
    int alpha = fadeTimer < 40 ? fadeTimer * 255 / 40 : 255;
    directGraphics.setARGBColor(alpha << 24 | 0xffffff);
    graphics.fillRect(0, 0, 128, 128);
   }

   if (progressTimer > 0)
   {
    progressTimer--;
    graphics.setColor(-16777216);
    graphics.fillRect(39, 6, 50, 3);
    graphics.setColor(-1);
    graphics.fillRect(40, 7, progressTimer * 50 / 25 - 2, 1);
    graphics.setColor(-16746752);
    graphics.drawRect(39, 6, 50, 3);
    if (!progressDone && ((keysHeld & 0x28000) == 0 || progressTimer == 0)) {
     progressDone = true;
     int[] flagValue = {(player.flags & 0x1000000) != 0 ? 1 : 0};
     new Actor(16, 9, cameraTarget, player.posX >> 8, player.posY >> 8, 31,
       false, flagValue);
     stats[0]++; // stats[0] -> bullets fired
     
     if ((screenState & 1) == 0) {
      player.setAction(17);
      player.state = 11;
     }
    }
   }
   if (promptType != 0) {
    graphics.setColor(-16777216);
    if (promptType == 1) {
     graphics.fillRect(2, 118, 38, 7);
     textColor = frameCounter % 8 < 4 ? (short) -3856 : (short) -16;
     drawText(graphics, "PRESS FIRE", 3, 119, 20);
    } else if (promptType == 2) {
     graphics.fillRect(2, 118, 58, 7);
     textColor = frameCounter % 8 < 4 ? (short) -3856: (short) -16;
     drawText(graphics, "RETINAL SCANNER", 3, 119, 20);
    } else if (promptType == 3) {
     graphics.fillRect(2, 118, 40, 7);
     textColor = -1;
     drawText(graphics, "ACTIVATED !", 3, 119, 20);
    } else if (promptType == 4) {
     graphics.fillRect(2, 118, 89, 7);
     textColor = frameCounter % 8 < 4 ? (short) -3856 : (short) -16;
     drawText(graphics, "ALARM ! SCANNER LOCKED !", 3, 119, 20);
    }
    textColor = -2064;
    if (promptTimer > 0)
     promptTimer--;
    else
     promptType = 0;
   }
   if (!freeCamera)
   {
    if (lastHealth != player.timer)
     lastHealth = player.timer;
    if (player.timer > 0)
     Sprite.getSprite(5).draw(graphics, (3 - player.timer) * 4, 1, 1, 0);
    if (lastDetectCount != player.params[4]) {
     lastDetectCount = player.params[4];
     flashTimer = 40;
    }
    if (flashTimer > 0 && lastDetectCount > 0) {
     int flashY = 1;
     if (flashTimer < 10)
      flashY = -9 + flashTimer;
     int flashHalf = (lastDetectCount * 7 - 1) / 2;
     for (int idx = 0; idx < lastDetectCount; idx++) {
      graphics.setColor(-16711936);
      graphics.fillRect(64 + idx * 7 - flashHalf, flashY, 5, 3);
      graphics.setColor(-16751104);
      graphics.drawRect(64 + idx * 7 - flashHalf, flashY, 5, 3);
     }

    }
   }
   if (Actor.alert > 0)
   // ALARM 
   {
    graphics.setColor(-16777216);
    graphics.fillRect(103, 2, 23, 7);
    if (frameCounter % 8 < 4)
     drawLines(graphics, "\004ALARM!", 125, 3, 24, false);
    else
     drawLines(graphics, "\005ALARM!", 125, 3, 24, false);
    graphics.drawRect(0,14,127,99);
    textColor = -2064;
    Actor.alert--;
    if (difficulty > 0)
     if (Actor.alert > 105) {
      graphics.setFont(boldFont);
      graphics.setColor(-16777216);
      graphics.fillRect(0, 113, 128, 15);
      graphics.setColor(-65536);
      graphics.drawString("DETECTED!", 64, 113, 17);
     } else {
      onAlarmRaised();
     }
   }
   if (player.state == 17) {
    graphics.setFont(boldFont);
    graphics.setColor(-16777216);
    graphics.fillRect(0, 113, 128, 15);
   }
   return;
  }

  
   static final void onAlarmRaised() {
   if (failCountdown == 0) {
    stats[4]++;
    if (lastAlarmCount != stats[4]) {
     lastAlarmCount = (short) stats[4];
     failCountdown = 7;
    }
   } else if (failCountdown == 1)
   // MISSION FAILED 
   {
    failCountdown = 0;
    waitMillis(1000L);
    Sprite.sprites[13].pixelData = null;
      Sprite.pixelBuffer = null;
    System.gc();
    loadLevel();
      releaseSprite(13);
    System.gc();
    loadSprite(13, "/mood");
    System.gc();
    Sprite.pixelBuffer = new short[2048];
   }
   }

  
 
  //MENU SCREEN - state 4
   private void drawMenu(Graphics graphics) {
   DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
   stateTimer++;
   if (stateTimer == 1) {
     
    overlayImage = null;
      releaseSprite(15);
      releaseSprite(13);
      releaseSprite(14);
      
    mapTiles = null;
    briefingLines = (String[]) null;
    Sprite.pixelBuffer = null;
    System.gc();
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);

    overlayImage = loadImage(1);
    if (overlayImage != null)
     graphics.drawImage(overlayImage, 64, 19, 20);

    overlayImage = null;
    System.gc();

    overlayImage = null;
    System.gc();
    overlayImage = loadImage(4);
    if (overlayImage != null)
     graphics.drawImage(overlayImage, 5, 7, 20);

    overlayImage = null;
    System.gc();
      
      loadSprite(15, "/spetsnaz");
      loadSprite(13, "/mood");
    loadSprite(14, "/gatling");
      Sprite.pixelBuffer = new short[2048];
   }
   // arrow hints at the bottom
   graphics.setClip(0, 116, 128, 12);
   graphics.setColor(0);
   graphics.fillRect(0, 116, 128, 12);
   graphics.setClip(1, 116, 9, 11);
   graphics.drawImage(arrowImage, -68, 116, 20);
   graphics.setClip(118, 116, 9, 11);
   graphics.drawImage(arrowImage, 40, 116, 20);
   
   graphics.setClip(0, 0, 128, 128);
   graphics.setColor(-8913152);
   graphics.setFont(smallFont);
   switch (menuMode) {
    case 0: //main menu
     drawMenuLabel(graphics, mainMenuItems[menuIndex]);
     if ((keysPressed & 0x1020) != 0){ // left
      menuIndex--;
      if (menuIndex < 0)
       menuIndex = 4;
     } else if ((keysPressed & 0x4040) != 0) {
      menuIndex++;
      if (menuIndex > 4)
       menuIndex = 0;
     } else if ((keysPressed & 0x2082) != 0) {
      if (menuIndex == 0)
       screenState = 3; //loading stage
      else if (menuIndex == 1) {
       missionNumber = 1;
       resetSpawns();
       menuMode = 2; //enter difficulty mode
      } else if (menuIndex == 2) {
       menuMode = 1;
       subMenuMode = 0;
      } else if (menuIndex == 3) {
       screenState = 6; //credits
      } else {
       screenState = -1;
      }
      menuIndex = 0;
      stateTimer = 1;
     }
     break;
  
   case 1: // OPTIONS
    int labelIndex = menuIndex;
    
    if ((menuIndex == 0 && soundOn) || (menuIndex == 1 && facadeMode == 1) ||
       (menuIndex == 2 && !hintsOn))
          labelIndex += 5;
    drawMenuLabel(graphics, optionLabels[labelIndex]);
         if ((keysPressed & 0x1020) != 0) {
          menuIndex--;
          if (menuIndex == 1 || menuIndex == 6)
           menuIndex--;
          if (menuIndex < 0)
           menuIndex = 4;
         } else if ((keysPressed & 0x4040) != 0) {
          menuIndex++;
          if (menuIndex == 1 || menuIndex == 6)
           menuIndex++;
          if (menuIndex > 4)
           menuIndex = 0;
         } else if ((keysPressed & 0x2082) != 0) {
          switch(menuIndex)
          {
           case 0:
            soundOn = !soundOn;
            break;
           case 1:
            facadeMode = 1-facadeMode;
            break;
           case 2:
            hintsOn=!hintsOn;
            break;
           case 3:
            briefingIndex = 0;
            stateTimer = 0;
            screenState = 13;	//tutorial menu
            break;
           default:
            if(subMenuMode==0)
             menuMode = 0;
            else if(subMenuMode==1)
            {
             menuIndex=0;
             stateTimer=0;
             screenState=5;
            }
            break;
          }
          persistProgress(true);
          if(menuMode!=1)
          {
              menuIndex = (menuMode == 0 && veteranUnlocked == 0 && missionUnlocked[0] <= 1) ? 1 : 0;
              briefingIndex = 0;
          }
         } else if ((keysPressed & 4) != 0) {
          if (subMenuMode == 1) {
           menuIndex = 0;
           screenState = 5;
           break;
          }
          menuIndex = (veteranUnlocked != 0 || missionUnlocked[0] > 1) ? 0 : 1;
          menuMode = 0;
         }
         break;
  
    case 2: //difficulty menu
     if (veteranUnlocked != 0) {
      if (stateTimer == 2) {
       viewGraphics.setClip(0, 0, 128, 128);
       viewGraphics.setColor(0);
       viewGraphics.fillRect(0, 0, 128, 128);

       viewGraphics.setClip(1, 116, 9, 11);
       viewGraphics.drawImage(arrowImage, -68, 116, 20);
       viewGraphics.setClip(118, 116, 9, 11);
       viewGraphics.drawImage(arrowImage, 40, 116, 20);

       viewGraphics.setClip(0, 0, 128, 128);
       viewGraphics.setColor(-8913152);
       viewGraphics.drawString("Choose", 64, 15, 17);
       viewGraphics.drawString("the difficulty", 64, 30, 17);
       viewGraphics.drawString("level:", 64, 45, 17);
      } else {
       graphics.drawImage(viewBuffer, 0, 0, 20);
       graphics.setColor(-1);
       graphics.drawString(difficultyNames[difficulty], 64, 117, 17);
      }

      if ((keysPressed & 0x1020) != 0) {
       difficulty--;
       if (difficulty < 0)
        difficulty = veteranUnlocked;

      } else if ((keysPressed & 0x4040) != 0) {
       difficulty++;
       if (difficulty > veteranUnlocked)
        difficulty = 0;

      } else if ((keysPressed & 0x2082) != 0) {
       menuMode = 4;
       menuIndex = 0;

       graphics.setClip(0, 0, 128, 128);
       graphics.setColor(0);
       graphics.fillRect(0, 0, 128, 128);
       graphics.setColor(-8913152);
       graphics.setFont(viewGraphics.getFont());
       graphics.drawString("Choose", 64, 15, 17);
       graphics.drawString("mission:", 64, 30, 17);
      } else if ((keysPressed & 4) != 0) {
       menuMode = 0;
       menuIndex = 0;
       stateTimer = 0;
      }
      break;
     } else {
      menuMode = 4;
      menuIndex = 0;
     }
     // falls through to mission selection
    case 4: //mission menu
     if (missionUnlocked[difficulty] <= 1) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 128);

      stateTimer = 0;
      screenState = 3; //loading
     } else {
      drawMenuLabel(graphics, "Mission " + missionNumber);

      if ((keysPressed & 0x1020) != 0) {
       missionNumber--;
       if (missionNumber < 1)
    missionNumber = 6;
          if (missionNumber > missionUnlocked[difficulty])
              missionNumber = missionUnlocked[difficulty];
      } else if ((keysPressed & 0x4040) != 0) {
       missionNumber++;
       if (missionNumber > 6)
    missionNumber = 1;
       if (missionNumber > missionUnlocked[difficulty])
    missionNumber = 1;
      } else if ((keysPressed & 0x2082) != 0) {
       stateTimer = 0;
       screenState = 3; //loading
      } else if ((keysPressed & 4) != 0) {
       menuIndex = 0;
       stateTimer = 0;
       if (veteranUnlocked == 0)
    menuMode = 0;
       else
    menuMode = 2;
      }
     }
     break;

    default:
     break;
   }
   return;
  }

  
   private static void drawMenuLabel(Graphics graphics, String text) {
   //outlined label at the bottom of the menu
   graphics.setColor(-16777216);
   graphics.drawString(text, 65, 117, 17);
   graphics.drawString(text, 63, 117, 17);
   graphics.drawString(text, 64, 118, 17);
   graphics.drawString(text, 64, 116, 17);
   graphics.setColor(-8913152);
   graphics.drawString(text, 64, 117, 17);
   }

  
   private static void persistProgress(boolean save) {
    RecordStore store = null;
    try {
     store = RecordStore.openRecordStore("SplinterCell2", true);

     RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
     if (save) {
      byte[] data = new byte[10];
      data[0] = (byte) missionNumber;
      data[1] = (byte) difficulty;
      data[2] = (byte) veteranUnlocked;
      data[3] = (byte) missionUnlocked[0];
      data[4] = (byte) missionUnlocked[1];
      data[5] = (byte) missionUnlocked[2];
      data[6] = soundOn ? (byte) 1 : (byte) 0;
      data[7] = hintsOn ? (byte) 1 : (byte) 0;
      if (enumeration.hasNextElement()) {
       store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
      } else {
       store.addRecord(data, 0, data.length);
      }
     }
     else if (enumeration.hasNextElement()) {
         byte[] record = store.getRecord(enumeration.nextRecordId());
         missionNumber = record[0];
         difficulty = record[1];
         veteranUnlocked = record[2];
         missionUnlocked[0] = record[3];
         missionUnlocked[1] = record[4];
         missionUnlocked[2] = record[5];
         soundOn = record[6] != 0;
         hintsOn = record[7] != 0;
        }
     enumeration.destroy();
    } catch (Exception ex) {
    };
    
    try {
     if (store != null) {
      store.closeRecordStore();
     }
     
    } catch (Exception ex) {};
    System.gc();
   }
   

  
   static final boolean addActor(Actor actor, boolean fromEnd) {
   if (fromEnd) {
    for (int idx = 63; idx >= 0; idx--)
     if (actors[idx] == null) {
      actors[idx] = actor;
      return true;
     }

   } else {
    for (int idx = 0; idx < 64; idx++)
     if (actors[idx] == null) {
      actors[idx] = actor;
      return true;
     }

   }
   return false;
   }

  
   static final void removeActor(Actor actor) {
   for (int idx = 0; idx < 64; idx++)
    if (actors[idx] != null) {
     if (actors[idx].parent == actor)
      removeActor(actors[idx]);
     if (actors[idx] == actor)
      actors[idx] = null;
    }

   System.gc();
   removeOverlay(actor);
  }

  
   static final void addOverlay(Actor actor) {
   for (int idx = 0; idx < 32; idx++)
    if (effects[idx] == null) {
     effects[idx] = actor;
     return;
    }

   }

  
   private static final void removeOverlay(Actor actor) {
   for (int idx = 0; idx < 32; idx++)
    if (effects[idx] == actor)
     effects[idx] = null;

   System.gc();
   }

  
   private static void resetLevel() {
   lastHealth = -1;
   lastDetectCount = -1;
   flashTimer = 0;
   progressTimer = 0;
   progressDone = false;
   for (int idx = 0; idx < 64; idx++)
    actors[idx] = null;

   for (int idx = 0; idx < 32; idx++)
    effects[idx] = null;

   decorationCount = 0;
   for (int idx = 0; idx < 16; idx++)
    decorations[idx] = null;

   viewValid = false;
   timerRunning = false;
   freeCamera = false;
   lastToggleTime = 0;
   panStartX = 0;
   freeCameraX = 0;
   freeCameraY = 0;
   
   player.params[4] = missionNumber < 4 && difficulty <= 0 ? 0 : 3;
   System.gc();
   }

  
   private static void resetSpawns() {
   checkpointX = -1;
   checkpointY = -1;
   checkpointFlag = false;
   for (int idx = 0; idx < 16; idx++)
    savedLiftPositions[idx] = -1;

   for (int idx = 0; idx < 16; idx++)
    savedDoorFrames[idx] = -1;

   }

  
   private static void loadLevelData() {
   try {
    System.gc();
    tileTypes = readChunk(1);
    byte[] chunk = readChunk(0);
    int pos = 0;
    int rleSize = (short) (chunk[pos++] & 0xff) + (short) ((chunk[pos++] & 0xff) << 8);
    int sheetHeight = (short) (chunk[pos++] & 0xff) + (short) ((chunk[pos++] & 0xff) << 8);
    int sheetWidth = (short) (chunk[pos++] & 0xff) + (short) ((chunk[pos++] & 0xff) << 8);
    tileCount = sheetHeight / 16 * (sheetWidth / 16);
    int paletteCount = (chunk[pos++] & 0xff) + ((chunk[pos++] & 0xff) << 8);
    short[] palette = new short[paletteCount];
    for (int idx = 0; idx < paletteCount; idx++) {
     palette[idx] = (short) (chunk[pos++] & 0xff);
     palette[idx] += (short) ((chunk[pos++] & 0xff) << 8);
    }

    System.gc();
    tileData = new byte[tileCount * 256];
    normalPalette = palette;
    alternatePalette = transformPalette(3, palette);
    int outCount = 0;
    int end = rleSize + pos;
    // run-length decoding of the tile pixels
    while (pos < end) {
     int count = chunk[pos++] & 0xff;
     if (count > 127) {
      int value = chunk[pos++] & 0xff;
      while (--count >= 128)
       tileData[outCount++] = (byte) value;
     } else {
      tileData[outCount++] = (byte) count;
     }
    }
    System.gc();
   } catch (Exception ex) {
   }
   }

  
   private static void loadMap() {
   if (missionNumber == 6) {
    Sprite.sprites[16].pixelData = null;
    Sprite.sprites[17].pixelData = null;
   } else {
    if (Sprite.sprites[16].pixelData == null)
     loadSprite(16, "/obj_fan");
    if (Sprite.sprites[17].pixelData == null)
     loadSprite(17, "/obj_arrows");
   }
   System.gc();
   byte[] chunk = readChunk(0 + missionNumber - 1);
   mapWidth = chunk[0] & 0xff;
   mapHeight = chunk[1] & 0xff;
   int size = mapWidth * mapHeight;
   mapTiles = new byte[size];
   System.arraycopy(chunk, 2, mapTiles, 0, size);
   System.gc();
   }

  
   static final int tileAt(int x, int y) {
   if (x < 0 || x >= mapWidth * 2 || y < 0 || y >= mapHeight * 2)
    return -1;
   byte tile = mapTiles[(x >> 1) + (y >> 1) * mapWidth];
   int col = tile % 15 * 2 + (x & 1);
   int row = tile / 15 * 2 + (y & 1);
   return tileTypes[col + row * 30];
   }

  
   static final int tileAtPixel(int x, int y) {
   return tileAt(x >> 3, y >> 3);
   }

  
   private static void loadBriefing() {
   try {
    byte[] chunk = readChunk(12 + missionNumber - 1);
    String line = "";
    String[] lines = new String[32];
    int lineCount = 0;
    for (int idx = 0; idx < 32; idx++)
     lines[idx] = "";

    for (int idx = 0; idx < chunk.length; idx++) {
     char ch = (char) chunk[idx];
     if (ch == '\n')
      continue;
     if (ch == '\r') {
      if (line.length() == 0)
       lineCount++;
      else if (lines[lineCount].length() != 0)
       lines[lineCount] += "\n";
      lines[lineCount] += line;
      line = "";
     } else {
      line += ch;
     }
    }
    briefingLines = new String[lineCount];
    for (int idx = 0; idx < lineCount; idx++)
     briefingLines[idx] = lines[idx];
    for (int idx = 0; idx < 32; idx++)
     lines[idx] = null;

    System.gc();
   } catch (Exception ex) {
   }
   }

  
   private static final void loadLevel() {
   inputLockTimer = 6;
   resetLevel();
   int pos = 0;
   int[] params = new int[16];
   int[] extra = new int[13];
   byte[] chunk = readChunk(6 + missionNumber - 1);
   while (pos < chunk.length) {
    for (int idx = 0; idx < 16; idx++)
     params[idx] = 0;

    int count = chunk[pos++] & 0xff;
    for (int idx = 0; idx < count; idx++) {
     params[idx] = ((chunk[pos] & 0xff) << 8) + (chunk[pos + 1] & 0xff);
     pos += 2;
    }

    int type = params[0];
    int x = params[1];
    int y = params[2];
    for (int idx = 0; idx < 13; idx++)
     extra[idx] = params[idx + 3];

    switch (type) {
     case 0:
      if (x == 0 && y == 0)
       break;
      if (checkpointX == -1 && checkpointY == -1) {
       checkpointX = x << 8;
       checkpointY = y << 8;
       checkpointFlag = extra[0] != 0;
      } else {
       stats[2] = 0;
       stats[1] = 0;
      }
      addActor(player, false);
      player.placeAt(checkpointX, checkpointY, checkpointFlag);
      break;
     case 2:
      new Actor(3076, 14, cameraTarget, x, y, 31, false, extra);
      break;
     case 1:
      new Actor(7170, 15, cameraTarget, x, y, 18, false, extra);
      break;
     case 11:
      new Actor(7171, 15, cameraTarget, x, y, 18, false, extra);
      break;
     case 10:
      new Actor(14, -1, cameraTarget, x, y, 1, false, extra);
      break;
     case 13:
      new Actor(14, -1, cameraTarget, x, y, 2, false, extra);
      break;
     case 3:
      new Actor(10, 1, cameraTarget, x, y, 31, false, extra);
      break;
     case 4:
      new Actor(9, 10, cameraTarget, x, y, 31, false, extra);
      break;
     case 6:
      new Actor(6, 3, cameraTarget, x, y, 13, false, extra);
      break;
     case 21:
      new Actor(8, 8, cameraTarget, x, y, 31, false, extra);
      break;
     case 23:
      new Actor(12, 10, cameraTarget, x, y, 31, false, extra);
      break;
     case 24:
      new Actor(12, 16, cameraTarget, x, y, 31, false, extra);
      break;
     case 25:
      new Actor(12, 17, cameraTarget, x, y, 31, false, extra);
      break;
     case 26:
      new Actor(12, 11, cameraTarget, x, y, 31, false, extra);
      break;
     case 28:
      new Actor(12, 12, cameraTarget, x, y, 31, false, extra);
      break;
     case 20:
      new Actor(2053, 6, cameraTarget, x, y, 31, false, extra);
      break;
     case 60:
      new Actor(13, 12, cameraTarget, x, y, 31, false, extra);
      break;
     case 50:
      new Actor(7, 7, cameraTarget, x, y, 31, false, extra);
      break;

      case 100: //dialog
          {
          pageBase = params[1] - 1;
          int pageLength = params[2];
          pageList = new byte[pageLength];
          for (int idx = 0; idx < pageLength; idx++)
              pageList[idx] = (byte) params[3 + idx];
      break;
          }
     default:
      break;
    }
   }

   decorationCount = 0;
   for(int i=0; i<64; i++) {
    if (actors[i] != null && actors[i].type == 8)
        decorations[decorationCount++] = actors[i];
    }
   
   System.gc();
   playSound(8);
   }

  
   static final void saveCheckpoint(int x, int y, boolean flag) {
   checkpointX = x << 8;
   checkpointY = y << 8;
   checkpointFlag = flag;
   int liftCount = 0;
        int doorCount = 0;
        for (int idx = 0; idx < 64; idx++) {
         Actor actor = actors[idx];
            if (actor != null)
                if (actor.type == 10) {
                    savedLiftPositions[liftCount * 2 + 0] = actor.linkId;
                    savedLiftPositions[liftCount * 2 + 1] = (short) (actor.posY >> 8);
                    liftCount++;
         } else if (actor.type == 2053) {
                    savedDoorFrames[doorCount * 2 + 0] = actor.linkId;
                    savedDoorFrames[doorCount * 2 + 1] = actor.frameIndex;
                    doorCount++;
         }
     }
        
   }

  
   static final void dispatchEvent(int code)
   {
   if (code < 400) {
    for (int idx = 0; idx < 64; idx++)
     if (actors[idx] != null && actors[idx].linkId == code)
      actors[idx].switchMode();

   } else if (code == 400) //alarm
    Actor.alertEnemies();
   else if (code == 500) //level end
   {
    playSound(9);
    screenState = 16; //goes to state 16
    stateTimer = 0;
   }
   }

  
   private static void updateActors() {
   for (int idx = 0; idx < 64; idx++)
    if (actors[idx] != null)
     actors[idx].updateBounds();

   for (int idx = 0; idx < 64; idx++)
    if (actors[idx] != null
      && ((actors[idx].flags & 0x20000000) != 0 || actors[idx]
        .checkContact(1)))
     actors[idx].update();

   }

  
   private static void drawTile(int tileIndex, int screenX, int screenY) {
   short[] palette;
   if (freeCamera)
    palette = alternatePalette;
   else
    palette = normalPalette;
   int tileBase = mapTiles[tileIndex] * 256;
   for (int idx = 0; idx < 256; idx++)

    tileBuffer[idx] = palette[tileData[tileBase + idx] & 0xff];

   viewGraphics.setClip(screenX, screenY, 16, 16);
   directView.drawPixels(tileBuffer, false, 0, 16, screenX, screenY, 16, 16, 0,
     DirectGraphics.TYPE_USHORT_444_RGB);

   }

  
   private static void redrawView(Graphics graphics) {
   int offX = -(cameraTarget.posX >> 8);
   int offY = -(cameraTarget.posY >> 8);
   tileColumn = offX / 16;
   tileRow = offY / 16;
   int row = tileRow;
   int screenY = 0;
   for (; row < mapHeight && screenY < 112; screenY += 16) {
    int rowBase = row * mapWidth;
    int col = tileColumn;
    int screenX = 0;
    for (; col < mapWidth && screenX < 144; screenX += 16) {
     drawTile(col + rowBase, screenX, screenY);
     col++;
    }

    row++;
   }

   tileOffsetX = offX % 16;
   tileOffsetY = offY % 16;
   cameraTarget.posX -= 0 - tileOffsetX << 8;
   cameraTarget.posY -= 0 - tileOffsetY << 8;
   viewGraphics.setClip(0, 0, 144, 112);
   for (int idx = 0; idx < 32; idx++)
    if (effects[idx] != null)
     effects[idx].paint(viewGraphics);

   cameraTarget.posX += 0 - tileOffsetX << 8;
   cameraTarget.posY += 0 - tileOffsetY << 8;
   graphics.setClip(0, 16, 128, 96);
   graphics.drawImage(viewBuffer, 0 - tileOffsetX, 0 - tileOffsetY + 16, 20);
   lastCameraX = offX;
   lastCameraY = offY;
   viewValid = true;
   }

  
   private static void scrollView(Graphics graphics) {
   int offX = -(cameraTarget.posX >> 8);
   int offY = -(cameraTarget.posY >> 8);
   int dxTiles = offX - lastCameraX;
   int dyTiles = offY - lastCameraY;
   if (lastFreeCamera != freeCamera) {
    lastFreeCamera = freeCamera;
    viewValid = false;
   }
   if (viewValid && dxTiles < 16 && dxTiles > -16 && dyTiles < 16 && dyTiles > -16) {
    int shiftX = 0;
    int shifted = 0;
    if (dxTiles != 0)
     if (dxTiles < 0) {
      if (tileOffsetX + dxTiles < 0) {
       if (tileColumn > 0) {
        tileColumn--;
        tileOffsetX += 16 + dxTiles;
        shifted = 1;
        shiftX = 16;
       }
      } else {
       tileOffsetX += dxTiles;
      }
     } else if (tileOffsetX + dxTiles > 15) {
      if (tileColumn < mapWidth - 1) {
       tileColumn++;
       tileOffsetX += dxTiles - 16;
       shifted = 1;
       shiftX = -16;
      }
     } else {
      tileOffsetX += dxTiles;
     }
    int shiftRowY = 0;
    if (dyTiles != 0)
     if (dyTiles < 0) {
      if (tileOffsetY + dyTiles < 0) {
       if (tileRow > 0) {
        tileRow--;
        tileOffsetY += 16 + dyTiles;
        shiftRowY = 1;
       }
      } else {
       tileOffsetY += dyTiles;
      }
     } else if (tileOffsetY + dyTiles > 15) {
      if (tileRow < mapHeight - 1) {
       tileRow++;
       tileOffsetY += dyTiles - 16;
       shiftRowY = 1;
      }
     } else {
      tileOffsetY += dyTiles;
     }

    if (shifted != 0 || shiftRowY != 0) {
     if (shiftRowY != 0) {
      if (dyTiles > 0) {
       for (int band = 0; band < 96; band += 16) {
        viewGraphics.setClip(0, band, 144, 16);
        viewGraphics.drawImage(viewBuffer, shiftX, -16, 20);
       }
      } else {
       for (int band = 0; band < 96; band += 16) {
        viewGraphics.setClip(0, 96 - band, 144, 16);
        viewGraphics.drawImage(viewBuffer, shiftX, 16, 20);
       }
      }
     } else if (dxTiles > 0) {
      for (int band = 0; band < 128; band += 16) {
       viewGraphics.setClip(band, 0, 16, 112);
       viewGraphics.drawImage(viewBuffer, -16, 0, 20);
      }
     } else {
      for (int band = 0; band < 128; band += 16) {
       viewGraphics.setClip(128 - band, 0, 16, 112);
       viewGraphics.drawImage(viewBuffer, 16, 0, 20);
      }
     }
    }
    cameraTarget.posX -= 0 - tileOffsetX << 8;
    cameraTarget.posY -= 0 - tileOffsetY << 8;
    if (shifted != 0)
     if (dxTiles < 0) {
      int row = tileRow;
      int screenY = 0;
      for (; screenY < 112 && row < mapHeight; screenY += 16) {
       drawTile(tileColumn + row * mapWidth, 0, screenY);
       row++;
      }

      viewGraphics.setClip(0, 0, 16, 112);
      for (int idx = 0; idx < 32; idx++)
       if (effects[idx] != null) {
        effects[idx].paint(viewGraphics);
       }
     } else if (tileColumn + 8 < mapWidth) {
      int row = tileRow;
      int screenY = 0;
      for (; screenY < 112 && row < mapHeight; screenY += 16) {
       drawTile(tileColumn + 8 + row * mapWidth, 128, screenY);
       row++;
      }

      viewGraphics.setClip(128, 0, 16, 112);
      for (int idx = 0; idx < 32; idx++)
       if (effects[idx] != null)
        effects[idx].paint(viewGraphics);

     }
    if (shiftRowY != 0)
     if (dyTiles < 0) {
      int col = tileColumn;
      int screenX = 0;
      for (; screenX < 144 && col < mapWidth; screenX += 16) {
       drawTile(col + tileRow * mapWidth, screenX, 0);
       col++;
      }

      viewGraphics.setClip(0, 0, 144, 16);
      for (int idx = 0; idx < 32; idx++)
       if (effects[idx] != null) {
        effects[idx].paint(viewGraphics);
       }
     } else if (tileRow + 6 < mapHeight) {
      int col = tileColumn;
      int screenX = 0;
      for (; screenX < 144 && col < mapWidth; screenX += 16) {
       drawTile(col + (tileRow + 6) * mapWidth, screenX, 96);
       col++;
      }

      viewGraphics.setClip(0, 96, 144, 16);
      for (int idx = 0; idx < 32; idx++)
       if (effects[idx] != null)
        effects[idx].paint(viewGraphics);

     }
    cameraTarget.posX += 0 - tileOffsetX << 8;
    cameraTarget.posY += 0 - tileOffsetY << 8;
    graphics.setClip(0, 16, 128, 96);
    graphics.drawImage(viewBuffer, 0 - tileOffsetX,
      0 - tileOffsetY + 16, 20);
    lastCameraX = offX;
    lastCameraY = offY;
   } else {
    redrawView(graphics);
   }
   }

  
   static final void updateFreeCamera() {
   if ((keysHeld & 0x40000) != 0
     && frameCounter - lastToggleTime > 6) {
    freeCamera = !freeCamera;
    if (freeCamera) {
     panStartX = 0;
     freeCameraX = cameraTarget.posX;
     freeCameraY = cameraTarget.posY;
    }
    lastToggleTime = frameCounter;
   }
   if (freeCamera) {
    if ((keysPressed & 0x1000) != 0)
     freeCameraX+=0x400;
    if ((keysPressed & 0x4000) != 0)
     freeCameraX-=0x400;
    if ((keysPressed & 0x400) != 0)
     freeCameraY+=0x400;
    if ((keysPressed & 0x10000) != 0)
     freeCameraY-=0x400;
    int[] bounds = player.getBounds();
    int minY=0 - bounds[3];
      int maxY=24576-bounds[1];
      int minX, maxX;
      if((player.flags&0x1000000)==0)
      {
       minX=0-bounds[2];
       maxX=20480-bounds[0];
      }
      else
      {
       minX=12288-bounds[2];
       maxX=32768-bounds[0];
      }
     if (freeCameraX < minX)
      freeCameraX = minX;
    if (freeCameraX > maxX)
      freeCameraX = maxX;
     if (freeCameraY < minY)
      freeCameraY = minY;
    if (freeCameraY > maxY)
      freeCameraY = maxY;
    keysHeld = keysPressed=0;
   }
   }

  
   private static void renderWorld(Graphics graphics) {
   int minX =-((mapWidth * 16 - 128) << 8);
   int minY =-((mapHeight * 16 - 96) << 8);
   if (freeCamera) {
    if (freeCameraX > 0)
     freeCameraX = 0;
    if (freeCameraX < minX)
     freeCameraX = minX;
    if (freeCameraY > 0)
     freeCameraY = 0;
    if (freeCameraY < minY)
     freeCameraY = minY;
    cameraTarget.posX = (3 * cameraTarget.posX + 2 * freeCameraX) / 5;
    cameraTarget.posY = (3 * cameraTarget.posY + 2 * freeCameraY) / 5;
   } else {
    if (cameraTargetX > 0)
      cameraTargetX = 0;
    if (cameraTargetX < minX)
      cameraTargetX = minX;
    if (cameraTargetY > 0)
      cameraTargetY = 0;
    if (cameraTargetY < minY)
      cameraTargetY = minY;
    cameraTarget.posX = (2 * cameraTarget.posX + cameraTargetX) / 3;
    cameraTarget.posY = (2 * cameraTarget.posY + cameraTargetY) / 3;
   }
   if (cameraTarget.posX > 0)
    cameraTarget.posX = 0;
   if (cameraTarget.posX < minX)
    cameraTarget.posX = minX;
   if (cameraTarget.posY > 0)
    cameraTarget.posY = 0;
   if (cameraTarget.posY < minY)
    cameraTarget.posY = minY;
   scrollView(graphics);
   graphics.setClip(0, 0, 128, 127);
   drawLayer = 16;
   for (int i = 0; i < 64; i++)
    if (actors[i] != null && ((actors[i].flags & 0x20000000) != 0 || actors[i].checkContact(0)))
     actors[i].paint(graphics);

   for(int i=0; i<decorationCount; i++){
    if ((decorations[i].flags & 0x20000000) != 0 || decorations[i].checkContact(0))
        decorations[i].drawEffect(graphics);
    }
   
   drawLayer = 0;
   
   graphics.setColor(0);
   graphics.fillRect(0, 0, 128, 15);
   graphics.fillRect(0, 112, 128, 16);
   graphics.setColor(0,255, 255);
   graphics.drawLine(0, 15, 128, 15);
   graphics.drawLine(0, 112, 128, 112);

   int seconds = stats[5] / 1000;
   int minutes = seconds / 60;
   int secs = seconds % 60;
   
   drawText(graphics, "" + minutes / 10 % 10 + minutes % 10 + ":" + secs / 10 % 10 + secs % 10,113, 119, 24);
   graphics.setColor(-8913152);
   graphics.drawLine(122, 124, 126, 124);
   graphics.drawLine(123, 125, 125, 125);
   graphics.drawLine(124, 126, 124, 126);
   if (freeCamera) //free camera borders
   {
    graphics.setColor(-65536);
    graphics.drawLine(1, 18, 10, 18);
    graphics.drawLine(1, 18, 1, 27);
    
    graphics.drawLine(126, 18, 117, 18);
    graphics.drawLine(126, 18, 126, 27);
    
    graphics.drawLine(1, 109, 10, 109);
    graphics.drawLine(1, 109, 1, 100);
    
    graphics.drawLine(126, 109, 117, 109);
    graphics.drawLine(126, 109, 126, 100);
   }
   graphics.setClip(0, 0, 128, 128);
   graphics.setColor(-1);
   graphics.drawLine(0, 127, 127, 127);
   
   }
   

  
  
  //Inputs
   protected final void keyPressed(int keyCode) {
   if (inputLockTimer > 0)
    return;
   // numbers, arrows, fire, *, #
   keyState = keyToMask(keyCode);
   // '#' key, in play only
   if (keyState == 1048576 && screenState == 0) {
    screenState=16; //goes to state 16
    stateTimer = 0;
   }
   }

  
   protected final void keyRepeated(int keyCode) {
      if (inputLockTimer > 0) 
      {
          return;
      }
   keyState = keyToMask(keyCode);
   }

  
   protected final void keyReleased(int keyCode) {
   if ((keysHeld & keyToMask(keyCode)) != 0)
    keyState = keyState & ~keyToMask(keyCode);
   else
    keysBuffered = keysBuffered | keyToMask(keyCode);
   }

  
   private static int keyToMask(int keyCode) {
   switch (keyCode) {
    case -7:
     return 64;
    case -10:
     return 128;
    case -1:
     return 2;
    case -2:
     return 4;
    case -6:
     return 32;
    case -11:
     return 256;
    case KEY_NUM1:
     return 512;
    case KEY_NUM2:
     return 1024;
    case KEY_NUM3:
     return 2048;
    case KEY_NUM4:
     return 4096;
    case KEY_NUM5:
     return 8192;
    case KEY_NUM6:
     return 16384;
    case KEY_NUM7:
     return 32768;
    case KEY_NUM8:
     return 65536;
    case KEY_NUM9:
     return 131072;
    case KEY_NUM0:
     return 262144;
    case KEY_STAR:
     return 524288;
    case KEY_POUND:
     return 1048576;
   }
   return 0;
   }

  
   public final void resume() {
   if (paused) {
    paused = false;
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
   }
   repaint();
   }

  
   public final void pause() {
   paused = true;
   }

  
   protected final void hideNotify() {
   if (screenState == 0) {
    menuIndex = 0;
    stateTimer = 0;
    screenState = 5;
   } else if (screenState == 5) {
    stateTimer = 0;
   }
   }

  
   protected final void showNotify() {
   }

  
   private static final void waitMillis(long delay) {
   while (System.currentTimeMillis() - frameStartMillis < delay)
    Thread.yield();
   }

  
   public final void run() {
   screenState = 8;
   frameCounter = 0;

   while (screenState != -1) {
    Thread.yield();
    if (inputLockTimer > 0)
     inputLockTimer--;
    long now = System.currentTimeMillis();
    if (timerRunning) {
     int elapsed = (int) (now - frameStartMillis);
     stats[5] += elapsed;
     timerRunning = false;
    }
    frameStartMillis = now;
    if (!paused) {
     repaint();
     serviceRepaints();
    }
    if (screenState != 8)
     waitMillis(66L);
    frameCounter++;
   }
   persistProgress(true);
   cMIDlet.instance.destroyApp(true);
   }

  
   protected final void paint(Graphics graphics) {
   keysPressed = ~keysHeld & keyState;
   keysReleased = keysHeld & ~keyState;
   keysHeld = keyState;
   if (paused)
    return;
   drawState(graphics);
   graphics.setColor(100, 100, 100);
   if (keysBuffered != 0)
    keyState = 0;
   keysBuffered = 0;
   }

  
   private static void loadFont() {
   try {
    loadResourceTable("/d");
    byte[] chunk = readChunk(15);
    System.arraycopy(chunk, 0, glyphBits, 0, 768);
    System.arraycopy(chunk, 768, glyphWidths, 0, 96);
    System.arraycopy(chunk, 864, glyphHeights, 0, 96);
    System.gc();
   } catch (Exception ex) {
   }
   }

  
   private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
   int textWidth = 0;
   int textHeight = 7;
   if ((anchor & 0x2b) != 0) {
    int lineWidth = 0;
    for (int idx = 0; idx < text.length(); idx++) {
     char ch = text.charAt(idx);
     if (ch == ' ')
      lineWidth += 3; //space width
     else if (ch == '\n') {
      if (lineWidth > textWidth)
       textWidth = lineWidth;
      lineWidth = 0;
      textHeight += 7;
     } else if (ch >= ' ')
      lineWidth += glyphWidths[ch - 32] + 1;
    }

    if (lineWidth > textWidth)
     textWidth = lineWidth;
   }
   if ((anchor & 8) != 0)
    x -= textWidth - 1;
   else if ((anchor & 1) != 0)
    x -= textWidth / 2;
   if ((anchor & 0x20) != 0)
    y -= textHeight;
   else if ((anchor & 2) != 0)
    y -= textHeight / 2;
   int penX = x;
   int penY = y;
   short savedColor = textColor;
   for (int idx = 0; idx < text.length(); idx++) {
    int ch = text.charAt(idx);
    if (ch == 32) //space
     penX += 3;
    else if (ch == 10) { //enter
     penX = x;
     penY += 7;
    } else if (ch < 32) {
     switch (ch) {
      case 1:
       textColor = -1;
       break;
      case 2:
       textColor = -144;
       break;
      case 3:
       textColor = -2064;
       break;
     }
    } else {
     ch -= 32;
     byte glyphW = glyphWidths[ch];
     if (glyphW != 0) {
      byte glyphH = glyphHeights[ch];
      if (glyphH != 0) {
       int bitBase = ch * 8;
       int rowIdx = 0;
       for (int row = 0; row < glyphH; row++) {
        byte rowBits = glyphBits[bitBase + row];
        int mask = 1;
        for (int col = 0; col < glyphW; col++) {
         glyphRow[rowIdx++] = (rowBits & mask) != 0 ? textColor
           : (short) 0;
         mask <<= 1;
        }

       }
       DirectUtils.getDirectGraphics(graphics).drawPixels(glyphRow, true, 0,glyphW, penX, penY, glyphW, glyphH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
       penX += glyphW + 1;
      }
     }
    }
   }
   textColor = savedColor;
   }
   
   private static void drawLines(Graphics graphics, String text, int x, int y, int anchor, boolean measure) {
   graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
   String current = "";
   if (measure) {
    int searchFrom = 0;
    int lineCount = 1;
    do {
     searchFrom = text.indexOf('\n', searchFrom) + 1;
     if (searchFrom > 0)
      lineCount++;
    } while (searchFrom > 0);
    y = y - lineCount * 6 + 1;
   }

   while (text.length() > 0) {
    if (text.charAt(0) == '\n') {
     y += 12;
     text = text.substring(1);

    } else {
     int newline = text.indexOf("\n");
     String piece;
     if (newline > 0)
      piece = text.substring(0, newline);
     else
      piece = text.substring(0);

     text = text.substring(piece.length(), text.length());
     switch (piece.charAt(0)) {
      case 1:
       graphics.setColor(-1); // white
       graphics.drawString(piece.substring(1), x, y, anchor);

       break;

      case 2:
       graphics.setColor(-35072); // orange
       graphics.drawString(piece.substring(1), x, y, anchor);

       break;

      case 4:
       graphics.setColor(-16777216); // black
       graphics.drawString(piece.substring(1), x, y, anchor);

       break;

      case 5:
       graphics.setColor(-65536); // red
       graphics.drawString(piece.substring(1), x, y, anchor);

       break;

      default:
       graphics.setColor(-8913152);
       graphics.drawString(piece, x, y, anchor);
       break;
     }
    }
   }
   }

  
   static final void playSound(int index) {
    if(soundOn)
    {
	    if (currentSoundIndex == -1)
	    {
	     currentSound = new Sound(soundData[index], 1);
	     currentSound.setGain(0xff);
	     currentSound.play(1);
	     currentSoundIndex = index;
	    } 
    else
    {
     if (currentSound.getState() == Sound.SOUND_PLAYING)
      currentSound.stop();
     currentSound.init(soundData[index], 1);
     currentSound.setGain(0xff);
     currentSound.play(1);
    }
    }
DeviceControl.stopVibra();
   }

  
   private static void loadSprite(int spriteIndex, String path) {
   int[] offsets = null;
   int dataStart = 0;
   int[] sizes = null;
       
       try {
    // read the offset table
    InputStream stream = random.getClass().getResourceAsStream(path);
    System.gc();
    int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
    dataStart = 2 + 4 * count;
    offsets = new int[count];
    sizes = new int[count];
    for (int idx = 0; idx < count; idx++) {
     offsets[idx] = stream.read() & 0xff;
     offsets[idx] += (stream.read() & 0xff) << 8;
     offsets[idx] += (stream.read() & 0xff) << 16;
     offsets[idx] += (stream.read() & 0xff) << 24;
     if (idx != 0)
      sizes[idx - 1] = offsets[idx] - offsets[idx - 1];

    }
    stream.close();
    System.gc();
   } catch (Exception ex) {
   }

    // Read sprite DATA into a temporary byte array
   byte[] chunk = null;
   try {
          
    InputStream stream = path.getClass().getResourceAsStream(path);
    stream.skip(offsets[0] + dataStart);
    System.gc();
    chunk = new byte[sizes[0]];
    new DataInputStream(stream).readFully(chunk);
    stream.close();
    System.gc();
   } catch (Exception ex) {
   }

    // Load data into sprite
   try {
    Sprite.sprites[spriteIndex].load(chunk, 0);
    Sprite sprite = Sprite.sprites[spriteIndex];
    sprite.palettes[sprite.paletteCount] = transformPalette(paletteModes[spriteIndex],
      sprite.palettes[0]);
    sprite.paletteCount++;
   } catch (Exception ex) {
   }
   System.gc();
   }

  
   private static void releaseSprite(int spriteIndex) {
   Sprite.sprites[spriteIndex].cellData = null;
   Sprite.sprites[spriteIndex].groupRanges = null;
   Sprite.sprites[spriteIndex].frameInfo = null;
   Sprite.sprites[spriteIndex].palettes = null;
   Sprite.sprites[spriteIndex].pixelData = null;
   Sprite.sprites[spriteIndex].frameOffsets = null;
   Sprite.sprites[spriteIndex].pixelData = null;
   }
  
   private final int packColor(int a, int r, int g, int b) {
        return b % 16 + b / 16 * 16 + (g % 16 * 256 + g / 16 * 4096) + (r
                % 16 * 65536 + r / 16 * 1048576) + (a % 16 * 16777216 + a / 16
                * 268435456);
    }
   
}
