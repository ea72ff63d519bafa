/*
 * Runs a full-screen tile platform game in Processing, with title, menu, about, level-summary,
 * hiscore and wipe-transition screens chosen by sScreen. Each draw() call renders the current
 * screen into the 320x256 buffer pBackground: parallax sky and clouds, one Level's tiles,
 * particles and enemies, the players and any text overlay, then the global particles. Last, it
 * scales the buffer onto the window. Inner classes read and change shared outer state directly:
 * levels, iLevelCurrent, players, fonty, pBackground and the sound samplers. Keyboard keys and
 * gamepad buttons both reach the game as characters through vButtonPressed and vButtonReleased.
 * setup must build every Level before loading any layout, because spawn tiles add enemies to
 * levels[iLevelCurrent].
 */
import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.ugens.Sampler;

import java.util.List;

import org.gamecontrolplus.ControlDevice;
import org.gamecontrolplus.ControlIO;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Sketch class: the inner classes below use its fields and methods, declared after them, as shared
 * game state, so they need no references passed around.
 */
public class jozsefatomick extends PApplet {

  /**
   * Tile.vAdd picks the kind from the tile code: 0 is INVISIBLE, any other code below 30
   * (negatives included) is SOLID, 30..33 TRAP, 34..49 COLLECTABLE, 50..69 DECORATION, and 70 and
   * up SPECIAL.
   */
  enum tileType {
    INVISIBLE,
    SOLID,
    TRAP,
    COLLECTABLE,
    DECORATION,
    SPECIAL
  }

  /**
   * draw() and vButtonPressed branch on this. Play runs GAME to LEVELTRANSITION and back to GAME.
   * GAMEOVER or GAMEWON go to TRANSITIONIN, then TRANSITIONOUT, then HISCOREENTER or HISCORESHOW,
   * then MENU.
   */
  enum screen {
    TITLE,
    MENU,
    GAME,
    LEVELTRANSITION,
    GAMEOVER,
    GAMEWON,
    HISCOREENTER,
    HISCORESHOW,
    ABOUT,
    TRANSITIONIN,
    TRANSITIONOUT
  }

  enum menuItem {
    GAME1P,
    GAME2PCOMP,
    GAME2PCOLL,
    HISCORES,
    SETTINGS,
    ABOUT,
    QUIT
  }

  /**
   * Passed to the collision checks so a solid tile knows which of its edges to return as the snap
   * position for the collider.
   */
  enum direction {
    ABOVE,
    RIGHT,
    BELOW,
    LEFT
  }

/**
 * Far parallax layer: a 640-px-wide image scrolled at a quarter of the given offset and drawn
 * twice where needed, so the buffer never shows a gap.
 */
class Clouds {
  
  PImage img = null;
  
  Clouds() {
    img = loadImage("clouds3_640x256.png");
  }
  
  public void vDisplay(int hor) {
    // A quarter speed: an offset of 3000 gives 750, and the wrap below turns that into 750 % 640 =
    // 110.
    hor = (int) (hor * 0.25f);
    // An offset equal to the image width is not wrapped. The second copy below then starts at x 0
    // and still fills the view.
    if (hor > img.width) {
      hor %= img.width;
    }
    pBackground.beginDraw();
    // Once the shift reaches the buffer width, the first copy ends before the right edge. A second
    // copy placed one image width later covers the rest: shift 400 puts the copies at -400..240
    // and 240..880.
    if (hor >= iScreenWidth) {
      pBackground.image(img, -hor + img.width, 0);   
    }
    pBackground.image(img, -hor, 0);
    pBackground.endDraw();
  }
}
  
/**
 * One slot of a Level's fixed enemy pool. bIsOn marks it live, positions are level pixels with the
 * top-left corner at fPosX/fPosY, and vUpdate moves it by the milliseconds elapsed since its last
 * update.
 */
class Enemy {
  
  /**
   * Index of this slot in the level's enemies array. Tile and enemy checks get bId + 10, so ids 10
   * and up mean enemies and 0..9 mean players.
   */
  byte  bId               = -1;
  float fPosX             = 0.0f,     fPosY               = 0.0f;       // current position
  float fInitialPosX      = 0.0f,     fInitialPosY        = 0.0f;       // initial spawn position for level init / reset
  byte  bOverlapHor       = 3;                                          // horizontal overlap with other tiles  
  float fSpeed            = 0.03f;                                      // base speed, scaled by enemy type
  byte  bDirection        = -1;                                         // -1 is to left, +1 is to right
  boolean bStandsOnGround = false;                                      // if it stands on ground
  /**
   * False for free slots and killed enemies. Every update, draw and collision method returns early
   * or reports no hit while it is false.
   */
  boolean bIsOn           = false;
  PImage  graphics        = null;
  float fMovementVert     = 0.0f,     fMovementVertMax    = 10.0f;      // for jump and falling
  int iTypeNumber         = -1;                                         // ID of tilesheet for quick reference
  /**
   * Time of the previous vUpdate, in millis(). The gap to now scales horizontal speed and gravity.
   */
  int iTicksLast          = 0;
  /**
   * Separate clock for the periodic jump try, so movement timing and jump timing do not share one
   * value.
   */
  int iTicksLastJump      = 0;
  int iTicksJumpFrequency = 2400;
  float fSpeedJumpInitial = -4.0f;

  Enemy(byte id) {
    bId = id;
  }
  
  public boolean bIsOn() {
    return bIsOn;
  }
  
  /* Returns true if enemy is visible on screen. */
  public boolean bIsOnScreen(int hor) {
    // Callers pass player 0's x, which GAME draws at the view's centre. Counts as on screen when
    // fPosX lies in [hor - iScreenWidthHalf, hor + iScreenWidthHalf).
    if (!bIsOn) {
      return false;
    }
    hor -= iScreenWidthHalf;
    if ((fPosX - hor) >= 0 && (fPosX - hor) < iScreenWidth) {
      return true;
    } else {
      return false;
    }
  }
  
  public int cGetColour() {
    // Fixed colour per slot, used for its explosion particles. bId 3 gives (231, 96, 129), since
    // 351 % 255 = 96 and 639 % 255 = 129. Slot 0 gives black.
    return color((bId * 77) % 255, (bId * 117) % 255, (bId * 213) % 255);
  }
  
  /* n is the collider id: a player's id, or an enemy's id plus 10, whose own box is skipped.
     x and y are player's or enemy's position.
     Returns: -1: no collision
               0 and more: is collision, id of enemy */
  public int iCollisionCheck(int n, int x, int y) {
    if (!bIsOn || n == bId + 10) {
      return -1;
    }
    // The box is half-open and one tile wide: with fPosX 100, x 131 hits and x 132 does not.
    if (x >= fPosX && x < fPosX + iTileSize &&
        y >= fPosY && y < fPosY + iTileSize) {
      return bId;
    }
    return -1;
  }
  
  public int iGetPosX() {
    return PApplet.parseInt(fPosX);
  }
  
  public int iGetPosY() {
    return PApplet.parseInt(fPosY);
  }
  
  public int iGetPosXCentre() {
    return PApplet.parseInt(fPosX) + iTileSizeHalf;
  }
  
  public int iGetPosYCentre() {
    return PApplet.parseInt(fPosY) + iTileSizeHalf;
  }
  
  public int iGetPoints() {
    // Points scale with the last digit of the type, as in vAdd: type 72 gives 2 * 2 = 4.
    return iPointsEnemy * (iTypeNumber % 10);
  }
  
  public int iGetType() {
    return iTypeNumber;
  }

  /**
   * Sets the speed, jump strength and jump interval from the base values 0.03, -4 and 2400 by the
   * last digit of the type, also when the slot held an enemy before. Type 72 gives speed 0.06
   * px/ms, jump -10 and a jump try every 4800 ms. Type 75 gives 0.15, -22 and 12000.
   */
  public void vAdd(int typeNumber, int x, int y, PImage p) {
    // Spawn tiles pass codes 72..75, so the last digit that scales speed, jump and points is 2..5.
    iTypeNumber            = typeNumber;
    fSpeed                 = 0.03f * (iTypeNumber % 10);
    fSpeedJumpInitial      = -2.0f + -4.0f * (iTypeNumber % 10);
    iTicksJumpFrequency    = 2400 * (iTypeNumber % 10);
    // The spawn point is also stored, because vReset returns the enemy there whenever the level
    // restarts or the player loses a life.
    fInitialPosX = fPosX   = x;
    fInitialPosY = fPosY   = y;
    graphics               = p;
    // Marks the slot taken, so Level.iEnemyGetFree skips it until vLifeLost frees it again.
    bIsOn                  = true;
  }
  
  public void vDisplay(int hor) {
    if (!bIsOn) {
      return;
    }
    pBackground.beginDraw();
    // hor is the view's left edge in level pixels, so subtracting it gives the buffer x.
    pBackground.image(graphics, fPosX - hor, fPosY);
    pBackground.endDraw();
  }
  
  /* Jumps only when standing on ground. */
  public void vJump() {
    // An enemy in the air ignores the call. A timed jump that comes due mid-air is dropped, not
    // saved for later.
    if (bStandsOnGround) {
      // The sound plays only when the enemy lies within the player-centred view, so off-screen
      // enemies stay silent.
      if (bIsOnScreen(players[0].iGetPosX())) {
        vAudioPlay(3);
      }
      bStandsOnGround    = false;
      fMovementVert      = fSpeedJumpInitial;
    }
  }
  
  /* Lose life and disappear. */
  public void vLifeLost(boolean explode) {
    // Same on-screen test as vJump, so only visible deaths make a sound.
    if (bIsOnScreen(players[0].iGetPosX())) {
      vAudioPlay(6);
    }
    if (explode) {
      levels[iLevelCurrent].vExplosion(PApplet.parseInt(fPosX + iTileSizeHalf), PApplet.parseInt(fPosY + iTileSizeHalf), cGetColour());
    }
    // Frees the slot. vReset skips off slots, so the enemy stays gone until the level is loaded
    // again by vInitTiles and its spawn tile re-adds one.
    bIsOn              = false;
    fPosY              = 0;
    fMovementVert      = 0;
    bStandsOnGround    = true;
  }
  
  /**
   * Returns a live enemy to its spawn point, falling, with both clocks set to now, so the first
   * delta after a pause or level change is near zero and the enemy does not jump ahead.
   */
  public void vReset() {
    if (!bIsOn) {
      return;
    }
    fPosX              = fInitialPosX;
    fPosY              = fInitialPosY;
    fMovementVert      = 0.0f;
    bStandsOnGround    = false;
    iTicksLast         = iTicksLastJump = millis();
  }
  
  public void vUpdate() {
    if (!bIsOn) {
      return;
    }
    // The jump clock is moved to now after each try, so tries come at least iTicksJumpFrequency ms
    // apart: 4800 ms for type 72.
    int iDeltaTicksJump = millis() - iTicksLastJump;
    if (iDeltaTicksJump >= iTicksJumpFrequency) {
      iTicksLastJump     += iDeltaTicksJump;
      vJump();
    }
    // Adding the delta sets iTicksLast to now. At speed 0.06 px/ms, a 16 ms frame moves the enemy
    // about 1 px.
    int iTicksDelta    = millis() - iTicksLast;
    iTicksLast         += iTicksDelta;

    /* if enemy stands on ground, compute its movement and look for collisions */
    if (bStandsOnGround) {

      /* handle horizontal movement and collisions */
      if (bDirection < 0) {
        // bDirection is -1 here, so the step goes left. The probe sits bOverlapHor pixels inside
        // the left edge, at mid-height.
        fPosX += iTicksDelta * fSpeed * bDirection;
        int iTileLeft    = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + bOverlapHor, iGetPosYCentre(),
                                                                 direction.LEFT);
        if (iTileLeft   != -1) {
          // LEFT returns the wall tile's right edge. A wall at x 64 gives 96, so the enemy is put
          // at 93 and overlaps the wall by 3 px, then turns around.
          fPosX          = iTileLeft - bOverlapHor;
          bDirection     *= -1;
        }
      }
      else {
        fPosX += iTicksDelta * fSpeed * bDirection;
        // The right probe sits at x + 28, three pixels inside the right edge.
        int iTileRight   = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + iTileSize - 1 - bOverlapHor, iGetPosYCentre(),
                                                                 direction.RIGHT);
        if (iTileRight  != -1) {
          // RIGHT returns the wall's x minus one tile. Adding the overlap back puts the enemy 3 px
          // into the wall before it turns.
          fPosX          = iTileRight + bOverlapHor;
          bDirection     *= -1;
        }
      }

      /* handle colliison with ground to not fall down */
      int iTileBelow     = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosXCentre(), iGetPosY() + iTileSize,
                                                                 direction.BELOW);
      // The probe is the pixel just under the feet at the horizontal centre. BELOW returns the
      // tile's top minus one tile, which puts the enemy standing on it.
      if (iTileBelow    != -1) {
        fPosY            = iTileBelow;
      } else {
        // No ground under the centre. random(100) cast to int gives 0..99: 0..95 turn around (96
        // in 100), 96 jumps, and 97..99 step off and start falling (3 in 100).
        int iRand        = PApplet.parseInt(random(100));
        if (iRand < 96) {
          bDirection           *= -1;
        }
        else if (iRand < 97) {
          // vJump acts only on a standing enemy, so the flag is set before the call.
          bStandsOnGround      = true;
          vJump();
        }
        else {
          // Vertical speed grows with elapsed time, 0.06 per ms, and is capped at 10. It is added
          // to fPosY once per update, so a 16 ms frame adds 0.96 to the speed.
          fMovementVert      += iTicksDelta * fGravityFactor;
          if (fMovementVert  >  fMovementVertMax) {
            fMovementVert    = fMovementVertMax;
          }
          // Clearing the flag sends the next updates into the airborne branch, which handles
          // landing.
          fPosY            += fMovementVert;
          bStandsOnGround    = false;
        }
      }
    }
    else {

      /* handle horizontal movement and collisions */
      if (bDirection < 0) {
        // The airborne left step uses -fSpeed directly. Walls are probed at two heights, the lower
        // probe first.
        fPosX += iTicksDelta * -fSpeed;
        // The lower probe is bGrace (3) px above the bottom edge. An enemy that has sunk up to 3
        // px into a floor while falling is not pushed back sideways by that floor.
        int iTileLeftBottom = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + bOverlapHor, iGetPosY() + iTileSize - 1 - bGrace,
                                                              direction.LEFT);
        if (iTileLeftBottom != -1) {
          fPosX = iTileLeftBottom - bOverlapHor;
          bDirection *= -1;
        } else {
          int iTileLeftTop = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + bOverlapHor, iGetPosY(),
                                                                direction.LEFT);
          if (iTileLeftTop != -1) {
            fPosX = iTileLeftTop - bOverlapHor;
            bDirection *= -1;
          }
        }
      }
      else {
        // Mirror of the left case, with probes at the right edge minus the overlap.
        fPosX += iTicksDelta * fSpeed;
        int iTileRightBottom = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + iTileSize - 1 - bOverlapHor, iGetPosY() + iTileSize - 1 - bGrace,
                                                                  direction.RIGHT);
        if (iTileRightBottom != -1) {
          fPosX = iTileRightBottom + bOverlapHor;
          bDirection *= -1;
        } else {
          int iTileRightTop = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + iTileSize - 1 - bOverlapHor, iGetPosY(),
                                                                 direction.RIGHT);
          if (iTileRightTop != -1) {
            fPosX = iTileRightTop + bOverlapHor;
            bDirection *= -1;
          }
        }
      }

      // Gravity runs every airborne update. A jump that starts at -10 slows to 0 after about 167
      // ms of 0.06 per ms.
      fMovementVert      += iTicksDelta * fGravityFactor;
      if (fMovementVert  > fMovementVertMax) {
        fMovementVert    =  fMovementVertMax;
      }
      // fPosY changes before the ceiling and floor probes below, so they test the new position and
      // snap it back onto the tile edge.
      fPosY              += fMovementVert;

      // Only a rising enemy checks its head. ABOVE returns the tile's bottom edge, so the head is
      // put just under the ceiling and the rise stops.
      if (fMovementVert < 0) {
        int iTileAbove   = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosXCentre(), iGetPosY(), direction.ABOVE);
        if (iTileAbove  != -1) {
          if (bIsOnScreen(players[0].iGetPosX())) {
            vAudioPlay(5);
          }
          fPosY         = iTileAbove;
          fMovementVert = 0;

        }
      }
      else {
        // A falling or level enemy checks the pixel under its feet at the centre. On a hit it
        // stands on the tile, and the ground branch takes over next update.
        int iTileBelow   = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(bId + 10), iGetPosXCentre(), iGetPosY() + iTileSize,
                                                                 direction.BELOW);
        if (iTileBelow  != -1) {
          if (bIsOnScreen(players[0].iGetPosX())) {
            vAudioPlay(5);
          }
          fPosY          = iTileBelow;
          bStandsOnGround = true;
          fMovementVert   = 0;
        }
      }
    }

    /* check is fallen down off screen: lost a life */
    if (fPosY > iScreenHeight) {
      // Falling below the 256-px buffer height counts as a death with no explosion. The slot is
      // freed, but the enemy checks below still run this update.
      vLifeLost(false);
    }

    /* check collisions with other enemies */
    int iCollisionEnemyTop = levels[iLevelCurrent].iEnemyCollisionCheck(PApplet.parseByte(bId + 10), iGetPosXCentre(), iGetPosY());
    // The enemy's own box contains all four probe points, so it passes bId + 10 to have its own box
    // skipped. A hit at the top kills this enemy and makes the one above bounce. Side hits turn it
    // around. A hit at the bottom kills the enemy below and makes this one bounce. At most one of
    // these is handled per update.
    if (iCollisionEnemyTop != -1) {
      vLifeLost(true);
      levels[iLevelCurrent].vEnemyJump(iCollisionEnemyTop);
      return;
    }
    int iCollisionEnemyLeft = levels[iLevelCurrent].iEnemyCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX(), iGetPosYCentre());
    if (iCollisionEnemyLeft != -1) {
      bDirection *= -1;
      return;
    }
    int iCollisionEnemyRight = levels[iLevelCurrent].iEnemyCollisionCheck(PApplet.parseByte(bId + 10), iGetPosX() + iTileSize - 1, iGetPosYCentre());
    if (iCollisionEnemyRight != -1) {
      bDirection *= -1;
      return;
    }
    int iCollisionEnemyBottom = levels[iLevelCurrent].iEnemyCollisionCheck(PApplet.parseByte(bId + 10), iGetPosXCentre(), iGetPosY() + iTileSize - 1);
    if (iCollisionEnemyBottom != -1) {
      levels[iLevelCurrent].vEnemyLifeLost(iCollisionEnemyBottom, true);
      vJump();
      return;
    }
  }
}
  
/*
  Bitmap font with 6x9 dot letters, loaded from a font sheet.
*/
class Fonty {
  
  int iDotColumns  = 6;                                 // The font's pixel grid is this many dots horizontally and
  int iDotRows     = 9;                                 // this many pixels vertically.
  int iBaseline    = -2;                                // Number of pixels between dot bottom and row bottom.
  /**
   * Baseline for the current height. vSetHeight scales it together with the width.
   */
  int iBaselineCurrent = iBaseline;
  int iWidth       = iDotColumns;                       // Width of letter box when not stretched.
  int iHeight      = iDotRows;
  /**
   * One Letter per code 0..127. vOutput draws only codes 32..127.
   */
  int iLettersNumber = 128;
  Letter[] letters = new Letter[iLettersNumber];
  byte bAlign      = 0;                                 // 0 left, 1 right, 2 center align
  int iDotsNumber  = iDotColumns * iDotRows;
  int iGap         = 0;
  float fGap       = 0.05f;

  /**
   * Each of the 128 Letter constructors loads font.png again and cuts out its own cell.
   */
  public void vInit() {
    for (int i = 0; i < letters.length; i++) {
      letters[i] = new Letter(i, iDotColumns, iDotRows);
    }
  }
  
  public void vSetAlign(byte align) {
    bAlign = align;
  }
  
  /**
   * A height below 1 falls back to 9. Height 18 gives scale 2, width 12 and baseline -4. Height 12
   * gives scale 1.33, width 8 and baseline -2, since the int cast cuts toward zero.
   */
  public void vSetHeight(int newHeight) {
    if (newHeight < 1) {
      newHeight = iDotRows;
    }
    iHeight = newHeight;
    float fScale = PApplet.parseFloat(newHeight) / iDotRows;
    iWidth = PApplet.parseInt(iDotColumns * fScale);
    iBaselineCurrent = PApplet.parseInt(iBaseline * fScale);
  }
  
  public void vOutput(String s, int x, int y) {
    float fStrokeWeightCurrent = getGraphics().strokeWeight;
    int cStrokeColourCurrent   = getGraphics().strokeColor;
    boolean bStrokeCurrent     = getGraphics().stroke;
    // Heights that are multiples of 9 give whole-pixel dots and need no outline. Other heights get
    // a 1-px stroke in the fill colour, which covers the gaps between fractional rectangles.
    if ((iHeight % iDotRows) == 0) {
      noStroke();
    } else {
      stroke(getGraphics().fillColor);
      strokeWeight(1);
    }
    float fScale = 1.0f;
    // The scale is 1 unless the height was changed, for example 2.0 after vSetHeight(18).
    if (iHeight != iDotRows) {
      fScale = PApplet.parseFloat(iHeight) / iDotRows;
    }
    // Alignment moves the start left by the whole or half text width. Centring the 12 letters of
    // "Hiscore List" at x 160 starts at 160 - 36 = 124.
    if (bAlign != 0) {
      if (bAlign == 1) {                                      // right
        int iStringLengthPixels = s.length() * iDotColumns;
        x -= iStringLengthPixels * fScale;
      } else {                                                // center
        int iStringLengthPixels = s.length() * iDotColumns;
        x -= 0.5f * iStringLengthPixels * fScale;
      }
    }
    for (int i = 0; i < s.length(); i++) {
      char cDisplay = s.charAt(i);
      if (cDisplay >= 32 && cDisplay < iLettersNumber) {
        letters[cDisplay].vDisplay(x, (y - iBaselineCurrent), iHeight, iDotColumns, iDotRows, fScale);
      }
      // The advance uses the int iWidth, while alignment uses the float scale. The two agree only
      // when the scaled width is a whole number.
      x += iWidth;
    }
    // stroke() turns stroke on as well as setting the colour, so noStroke follows if stroke was
    // off before the call.
    strokeWeight(fStrokeWeightCurrent);
    stroke(cStrokeColourCurrent);
    if (!bStrokeCurrent) {
      noStroke();
    }
  }

  public void vOutput(PGraphics pg, String s, int x, int y) {
    // Opens and closes pg around each step. Afterwards pg gets the main canvas's stroke weight,
    // colour and whether stroke is on.
    float fStrokeWeightCurrent = getGraphics().strokeWeight;
    int cStrokeColourCurrent   = getGraphics().strokeColor;
    boolean bStrokeCurrent     = getGraphics().stroke;
    // The dots take pg's own fill, so callers set pBackground.fill first. The outline for odd
    // heights takes the main canvas's fill colour instead.
    if ((iHeight % iDotRows) == 0) {
      pg.beginDraw();
      pg.noStroke();
      pg.endDraw();
    } else {
      pg.beginDraw();
      pg.stroke(getGraphics().fillColor);
      pg.strokeWeight(1);
      pg.endDraw();
    }
    float fScale = 1.0f;
    if (iHeight != iDotRows) {
      fScale = PApplet.parseFloat(iHeight) / iDotRows;
    }
    if (bAlign != 0) {
      if (bAlign == 1) {                                      // right
        int iStringLengthPixels = s.length() * iDotColumns;
        x -= iStringLengthPixels * fScale;
      } else {                                                // center
        int iStringLengthPixels = s.length() * iDotColumns;
        x -= 0.5f * iStringLengthPixels * fScale;
      }
    }
    for (int i = 0; i < s.length(); i++) {
      char cDisplay = s.charAt(i);
      if (cDisplay >= 32 && cDisplay < iLettersNumber) {
        letters[cDisplay].vDisplay(pg, x, (y - iBaselineCurrent), iHeight, iDotColumns, iDotRows, fScale);
      }
      x += iWidth;
    }
    // This restores onto pg the stroke settings read from the main canvas, not pg's own earlier
    // ones.
    pg.beginDraw();
    pg.strokeWeight(fStrokeWeightCurrent);
    pg.stroke(cStrokeColourCurrent);
    if (!bStrokeCurrent) {
      pg.noStroke();
    }
    pg.endDraw();
  }

  /* Align methods. */
  public void alignLeft() {
    vSetAlign(PApplet.parseByte(0));
  }
  
  public void alignRight() {
    vSetAlign(PApplet.parseByte(1));
  }
  
  public void alignCenter() {
    vSetAlign(PApplet.parseByte(2));
  }
  
  public void height(int h) {
    vSetHeight(h);
  }
  
  /**
   * The float overloads cut the coordinates to int, so x 10.9 draws at 10.
   */
  public void output(String s, float x, float y) {
    vOutput(s, PApplet.parseInt(x), PApplet.parseInt(y));
  }

  public void output(PGraphics pg, String s, float x, float y) {
    vOutput(pg, s, PApplet.parseInt(x), PApplet.parseInt(y));
  }

  public void output(String s, int x, int y) {
    vOutput(s, x, y);
  }

  public void output(PGraphics pg, String s, int x, int y) {
    vOutput(pg, s, x, y);
  }

};
  
/**
 * One 32x32 cell of the full-screen wipe. The 80 leaves fill a 10-by-8 grid over the 320x256
 * buffer, and each one grows or opens as its fProgress goes from 0 to 1.
 */
class Leaf {
  
  int iId     = -1;
  int iPosX   = -1;
  int iPosY   = -1;
  int iSize;
  float fSpeed;
  int iTicksStart, iTicksLast;
  int cColour;
  float fProgress;
  boolean bGoOut;
  
  Leaf(int id) {
    iSize              = iTileSize;
    fSpeed             = 1;
    iTicksStart        = millis();
    iTicksLast         = 0;
    cColour            = 0;
    fProgress          = 0;
    bGoOut             = false;
    iId                = id;
    // Row-major cell from the id: 320 / 32 = 10 columns, so leaf 23 sits at column 3, row 2, that
    // is (96, 64).
    iPosX              = (id % (iScreenWidth / iSize)) * iSize;
    iPosY              = (id / (iScreenWidth / iSize)) * iSize;
  }
  
  public boolean bIsOn() {
    return false;
  }
  
  /**
   * While growing, a square of side iSize * fProgress stays centred in the cell. While going out,
   * four bands frame a hole that opens from the centre and is gone at progress 1.
   */
  public void vDisplay() {
    pBackground.beginDraw();
    pBackground.noStroke();
    pBackground.fill(cColour);
    // At progress 0.5 the growing square is 16 px wide and starts 8 px inside the cell on each
    // side.
    if (!bGoOut) {
      pBackground.rect(iPosX + 0.5f * iSize - 0.5f * iSize * fProgress, iPosY + 0.5f * iSize - 0.5f * iSize * fProgress, iSize * fProgress, iSize * fProgress);
    } else {
      // Top band, 16 px high at progress 0 and 0 px at progress 1. The side bands reach 1 px past
      // the hole's top and bottom so no seam shows.
      pBackground.rect(iPosX, iPosY, iSize, 0.5f * iSize - 0.5f * iSize * fProgress);
      pBackground.rect(iPosX, iPosY + 0.5f * iSize - 0.5f * iSize * fProgress - 1, 0.5f * iSize - 0.5f * iSize * fProgress, iSize * fProgress + 2);
      pBackground.rect(iPosX + 0.5f * iSize + 0.5f * iSize * fProgress, iPosY + 0.5f * iSize - 0.5f * iSize * fProgress - 1, 0.5f * iSize - 0.5f * iSize * fProgress, iSize * fProgress + 2);
      pBackground.rect(iPosX, iPosY + 0.5f * iSize + 0.5f * iSize * fProgress, iSize, 0.5f * iSize - 0.5f * iSize * fProgress);
    }
    pBackground.endDraw();
  }
  
  /**
   * Restarts one wipe direction. iTicksStart keeps its constructor value, so the colour drift
   * carries on between wipes.
   */
  public void vInit(boolean goOut) {
    bGoOut = goOut;
    fProgress = 0;
    iTicksLast = millis();
  }
  
  /**
   * Progress has a time part plus a per-update bonus larger toward the left, so the wipe sweeps
   * left to right.
   */
  public void vUpdate() {
    int iDelta = millis() - iTicksLast;
    iTicksLast += iDelta;
    // The time part takes 2000 ms to reach 1. The bonus is (320 - x) / 320 * 0.01 per update: 0.01
    // for column 0, 0.001 for column 9.
    fProgress += fSpeed * iDelta * 0.0005f + (iScreenWidth - iPosX) / PApplet.parseFloat(iScreenWidth) * 0.01f;
    // Leaf 79 sits in the slowest, rightmost column and is last in the array, so by the time it
    // passes 1 the others are done. It then starts the next screen.
    if (iId == iNumberLeafs - 1 && fProgress > 1) {
      if (sScreen == screen.TRANSITIONIN) {
        vGoToScreenTransitionOut();
      } else {
        vGoToScreenHiscoreShow();
      }
    }
    // Clamped after the test above, so the drawing never goes past full size.
    if (fProgress > 1) {
      fProgress = 1;
    }
    if (!bGoOut) {
      // Colour from id and position, with red drifting by 1 per second since the leaf was made,
      // wrapped at 255.
      cColour = color((iId * iPosX + (millis() - iTicksStart) * 0.001f) % 255.0f, (iId * iPosY * 17) % 255, (iPosX * iPosY * 37) % 255);
    } else {
      cColour = color((iId * iPosX + (millis() - iTicksStart) * 0.001f) % 255.0f, (iId * iPosY * 17) % 255, (iPosX * iPosY * 37) % 255);
    }
  }
}

/**
 * Dot pattern of one font character, stored as letterDots[column][row].
 */
class Letter {
  int iId                = -1;
  boolean[][] letterDots;

  Letter(int letterId, int iDotColumns, int iDotRows) {
    iId                  = letterId;
    letterDots           = new boolean[iDotColumns][iDotRows];
    PImage sheet         = loadImage("font.png");
    // Letter n takes the 6-px-wide cell starting at x = 6n on the sheet's top row. Letter 65 reads
    // x 390..395.
    PImage oneLetter     = sheet.get(iId * iDotColumns, 0, iDotColumns, iDotRows);

    for (int j = 0; j < oneLetter.height; j++) {
      for (int i = 0; i < oneLetter.width; i++) {
        // Only exact black counts as an unlit dot. Any other colour, including a transparent pixel
        // with other channel values, lights it.
        if (oneLetter.get(i, j)   == color(0)) {
          letterDots[i][j]      = false;
        } else {
          letterDots[i][j]      = true;
        }
      }
    }
  }

  /* x is left and y is bottom position of letter block. */
  public void vDisplay(int x, int y, int h, int iDotColumns, int iDotRows, float fScale) {
    // Drawing starts at y - h, so row 8 of a 9-row letter ends at y: the given y is the letter box
    // bottom.
    if (h ==  iDotRows) {
      for (int j = 0; j < iDotRows; j++) {
        for (int i = 0; i < iDotColumns; i++) {
          if (letterDots[i][j] == true) {
            rect(x + i, y + j - h, 1, 1);
          }
        }
      }
    } else {
      for (int j = 0; j < iDotRows; j++) {
        for (int i = 0; i < iDotColumns; i++) {
          if (letterDots[i][j] == true) {
            // Scaled dots are fScale squares. At scale 2, row 8 spans y - 2 to y, which keeps the
            // bottom at y.
            rect(x + i * fScale, y + j * fScale - h, fScale, fScale);
          }
        }
      }
    }
  }

  /**
   * Same drawing into pg, wrapped in one beginDraw/endDraw pair.
   */
  public void vDisplay(PGraphics pg, int x, int y, int h, int iDotColumns, int iDotRows, float fScale) {
    if (h ==  iDotRows) {
      pg.beginDraw();
      for (int j = 0; j < iDotRows; j++) {
        for (int i = 0; i < iDotColumns; i++) {
          if (letterDots[i][j] == true) {
            pg.rect(x + i, y + j - h, 1, 1);
          }
        }
      }
      pg.endDraw();
    } else {
      pg.beginDraw();
      for (int j = 0; j < iDotRows; j++) {
        for (int i = 0; i < iDotColumns; i++) {
          if (letterDots[i][j] == true) {
            pg.rect(x + i * fScale, y + j * fScale - h, fScale, fScale);
          }
        }
      }
      pg.endDraw();
    }
  }
}
  
/**
 * One level: a grid of tiles read from a text layout, a pool of 20 enemies, a pool of 256 debris
 * particles, and counters for rods, kills and time. Positions are level pixels. Tiles, enemies and
 * the rod sound read the level through levels[iLevelCurrent].
 */
class Level {
  
  int     iId                   = -1;
  Enemy[] enemies;
  Tile[]  tiles;
  int     iTileNumberHorizontal;
  int     iTileNumberVertical;
  PImage  pTileSheet = null;
  Particle[] particles;
  /**
   * Rods needed to open door tile 71. The game-over totals assume the same count for every level.
   */
  byte    bRodsPerLevel         = 6;
  int     iRodsCollected;
  int     iTicksLevelStart;
  /**
   * Frozen length of play. vTicksLevelDurationTrigger sets it when the level is left.
   */
  int     iTicksLevelDuration;
  int     iEnemiesKilled;
  /**
   * Clock of the random ambient sound in vUpdate.
   */
  int     iTickLastRandomTimedEvent;
  
  Level(int levelNumber) {
    // Pools are made once per Level object, so starting a new game builds new Level objects to
    // clear enemies and counters.
    enemies               = new Enemy[iNumberEnemies];
    tiles                 = new Tile[iNumberTiles];
    iTileNumberHorizontal = 0;
    iTileNumberVertical   = 0;
    pTileSheet            = null;
    particles             = new Particle[iNumberParticles];
    bRodsPerLevel         = 6;
    iRodsCollected        = 0;
    iTicksLevelStart      = 0;
    iTicksLevelDuration   = 0;
    iEnemiesKilled        = 0;
    iTickLastRandomTimedEvent = 0;
    iId                   = levelNumber;
    
    for (int i = 0; i < enemies.length; i++) {
      enemies[i]          = new Enemy(PApplet.parseByte(i));
    }
    for (int i = 0; i < particles.length; i++) {
      particles[i]        = new Particle(i);
    }
  }
  
  public int cEnemyGetColour(int n) {
    return enemies[n].cGetColour();
  }
  
  /* x and y are player's or enemy's position.
     Returns: -1: no collision
               0 and more: is collision, position to place collider at */
  public int iCollisionCheck(byte colliderId, int x, int y, direction side) {
    // Points outside the grid never collide, so sprites can leave the level sideways or downward.
    // x < 0 is tested on its own because -1 / 32 is 0 in Java and would map onto column 0.
    if (x < 0 || y < 0 || x >= iTileNumberHorizontal * iTileSize || y >= iTileNumberVertical * iTileSize) {
      return -1;
    }
    // Row-major index. Point (100, 70) is tile column 3, row 2.
    int iTileX            = x / iTileSize;
    int iTileY            = y / iTileSize;
    int iTileToCheck      = iTileX + (iTileY * iTileNumberHorizontal);
    return tiles[iTileToCheck].iCollisionCheck(colliderId, x, y, side);
  }
  
  /* x and y are player's or enemy's position.
     Returns: -1: no collision
               0 and more: is collision, id of enemy */
  public int iEnemyCollisionCheck(byte ownId, int x, int y) {
    // Returns the first enemy in array order whose box holds the point, or -1. Inactive enemies
    // and an enemy's own box (ownId is its id plus 10) never match.
    for (int i = 0; i < enemies.length; i++) {
      int iIsThereCollision = enemies[i].iCollisionCheck(ownId, x, y);
      if (iIsThereCollision != -1) {
        return iIsThereCollision;
      }
    }
    return -1;
  }
  
  /* Returns: position in array of enemies for free spot
              at in array spots not free, decides to return random */
  public int iEnemyGetFree() {
    // Takes the first free slot. When all 20 are live, a random live enemy is overwritten by the
    // caller's vAdd.
    for (int i = 0; i < enemies.length; i++) {
      if (!enemies[i].bIsOn()) {
        return i;
      }
    }
    println("Error: Not enough array spots to hold all enemies for level " + iLevelCurrent);
    return PApplet.parseInt(random(enemies.length));
  }
  
  public int iEnemyGetPoints(int n) {
    return enemies[n].iGetPoints();
  }
  
  public int iEnemyGetType(int n) {
    return enemies[n].iGetType();
  }
  
  public int iGetEnemiesKilled() {
    return iEnemiesKilled;
  }
  
  public int iGetRodsCollected() {
    return iRodsCollected;
  }

  public int iGetRodsPerLevel() {
    return bRodsPerLevel;
  }
  
  /**
   * Live time since vInitTiles, used by the HUD clock. The frozen value below is the one the
   * totals use.
   */
  public int iGetTicksLevelDuration() {
    return millis() - iTicksLevelStart;
  }
  
  public int iGetTicksLevelDurationFinal() {
    return iTicksLevelDuration;
  }

  public PImage pGetTileFromTilesheet(int column, int row) {
    // Takes column and row in 32-px cells. It needs vInitTiles to have loaded pTileSheet first.
    return pTileSheet.get(column * iTileSize, row * iTileSize, iTileSize, iTileSize);
  }
  
  public void vEnemyAdd(int n, int x, int y, PImage p) {
    print("level " + iId + ": ");
    // Looks up the free slot at call time. During loading that is this level's own pool, since
    // vInitTiles runs with iLevelCurrent set to it.
    enemies[iEnemyGetFree()].vAdd(n, x, y, p);
  }
  
  public void vEnemyJump(int n) {
    enemies[n].vJump();
  }
  
  public void vEnemyKilled() {
    iEnemiesKilled++;
  }
  
  public void vEnemyLifeLost(int e, boolean b) {
    enemies[e].vLifeLost(b);
  }
  
  /**
   * Only live slots move back to spawn. The ambient sound clock restarts as well.
   */
  public void vEnemiesReset() {
    for (int i = 0; i < enemies.length; i++) {
      enemies[i].vReset();
    }
    iTickLastRandomTimedEvent = millis();
  }
  
  public void vDisplay(int hor) {
    // Drawing order sets layering: tiles first, then debris, then enemies on top.
    for (int i = 0; i < tiles.length; i++) {
      tiles[i].vDisplay(hor);
    }
    for (int i = 0; i < particles.length; i++) {
      particles[i].vDisplay(hor);
    }
    for (int i = 0; i < enemies.length; i++) {
      enemies[i].vDisplay(hor);
    }
  }

  /**
   * Starts 8 free particles at the point in the given colour. If fewer than 8 are free, the loop
   * below restarts 256 randomly chosen slots, live ones included.
   */
  public void vExplosion(int x, int y, int c) {
    int iParticlesToStart = 8;
    for (int i = 0; i < particles.length; i++) {
      if (!particles[i].bIsOn()) {
        particles[i].vInit(x, y, c);
        iParticlesToStart--;
      }
      if (iParticlesToStart == 0) {
        return;
      }
    }
    for (int i = 0; i < particles.length; i++) {
      particles[PApplet.parseInt(random(particles.length))].vInit(x, y, c);
    }
  }
  
  /* Loads level layout from text file, one character per tile.
     Tilesheet contains tiles, enemies and collectables. */
  public void vInitTiles(int levelNumber) {
    // Rebuilds every tile, so rods, bonuses and opened doors return to their start state each time
    // the level is loaded.
    pTileSheet            = loadImage(sTilesheet);
    // The layout may fill at most iNumberTiles (640) cells, for example 80 columns by 8 rows.
    // Cells past the layout stay hidden and never collide.
    for (int i = 0; i < tiles.length; i++) {
      tiles[i]            = new Tile(i);
    }
    byte bTilesInTileSheetHorizontal = PApplet.parseByte(pTileSheet.width / iTileSize);
  
    String[] lines        = loadStrings("level" + levelNumber + ".txt");
    // The level width comes from the first line only. Later lines are stored one after another, so
    // a longer or shorter line shifts the rows that follow.
    iTileNumberHorizontal = lines[0].length();
    iTileNumberVertical   = lines.length;
  
    int currentTile       = 0;
    for  (int j = 0; j < lines.length; j++) {
      for (int i = 0; i < lines[j].length(); i++) {
        int iTileNumber   = lines[j].charAt(i);
        /* '.' is code 46 */
        iTileNumber       -= 46;                                  // subtract '.' so some basic ASCII
        // With a 320-px sheet (10 cells a row), '0' gives code 2 (column 2, row 0, solid) and code
        // 72 gives column 2, row 7, an enemy spawn.
        byte bColumn      = PApplet.parseByte(iTileNumber % bTilesInTileSheetHorizontal);
        byte bRow         = PApplet.parseByte(iTileNumber / bTilesInTileSheetHorizontal);
        tiles[currentTile]
                          .vAdd(iTileNumber,
                                i * iTileSize, j * iTileSize,
                                pTileSheet.get(bColumn * iTileSize, bRow * iTileSize,
                                                     iTileSize, iTileSize));
        currentTile++;
      }
    }
    // Counters and the level clock restart with every load.
    iRodsCollected        = 0;
    iEnemiesKilled        = 0;
    iTicksLevelStart      = millis();
  }
  
  public void vRodCollected() {
    iRodsCollected++;
    // Sound 8 plays for each rod until the count reaches the rods per level. The last one plays
    // sound 9 instead.
    if (levels[iLevelCurrent]
               .iGetRodsCollected() < levels[iLevelCurrent].iGetRodsPerLevel()) {
      vAudioPlay(8);
    } else {
      vAudioPlay(9);
    }
  }
  
  public void vTicksLevelDurationTrigger() {
    iTicksLevelDuration = iGetTicksLevelDuration();
  }
  
  public void vUpdate() {
    int iDelta = millis() - iTickLastRandomTimedEvent;
    // Every 7000 ms there is a 50% chance of one random ambient sample.
    if (iDelta >= iTicksTimedEvent) {
      iTickLastRandomTimedEvent += iDelta;
      if (random(1) < fTimedEventChance) {
        // random(1) * 4 truncates to 0..3, so samples 19..22.
        int iSoundEffect = 19 + PApplet.parseInt(random(1) * 4);
        vAudioPlay(iSoundEffect);
      }
    }
    for (int i = 0; i < enemies.length; i++) {
      enemies[i].vUpdate();
    }
    for (int i = 0; i < particles.length; i++) {
      particles[i].vUpdate();
    }
  } 
}
  
/**
 * A small square of debris that flies up, falls under gravity and stops on a tile. One pool
 * belongs to each Level, drawn with the level scroll, and one global pool is drawn in buffer
 * coordinates.
 */
class Particle {
  
  int iId        = -1;
  float fPosX    = -1,        fPosY   = -1;
  int iSize      = 3;
  float fSpeedX  = 0,         fSpeedY = 0;
  boolean bIsOn  = false;
  boolean bMoving = false;
  int iTicksLast = 0;
  int cColor     = 0;
  
  Particle(int id) {
    iId          = id;
  }
  
  public boolean bIsOn() {
    if (bIsOn) {
      return true;
    }
    return false;
  }
  
  public void vDisplay(int hor) {
    if (!bIsOn) {
      return;
    }
    pBackground.beginDraw();
    pBackground.noStroke();
    pBackground.fill(cColor);
    pBackground.rect(fPosX - hor, fPosY, iSize, iSize);
    pBackground.endDraw();
  }
  
  public void vInit(int x, int y, int c) {
    // The 3-px square is centred on the given point.
    fPosX         = x - iSize * 0.5f;
    fPosY         = y - iSize * 0.5f;
    cColor        = c;
    fSpeedX       = random(2) - 1;
    // random with a negative bound returns a value between it and 0, so vertical speed starts
    // between -8 and -4 and horizontal speed between -1 and 1.
    fSpeedY       = -4 + random(-4);
    bIsOn         = true;
    bMoving       = true;
    iTicksLast    = millis();
  }
  
  /**
   * A stopped particle stays on and keeps being drawn until vInit reuses its slot.
   */
  public void vUpdate() {
    if (!bIsOn) {
      return;
    }
    if (!bMoving) {
      return;
    }
    // Passing the buffer bottom frees the slot for explosions.
    if (fPosY >= iScreenHeight) {
      bIsOn       = false;
      return;
    }
    int iTicksDelta = millis() - iTicksLast;
    iTicksLast  += iTicksDelta;
    // Speeds are scaled by 0.1 per ms, so speed -6 moves 0.6 px per ms.
    fPosX       += iTicksDelta * fSpeedX * 0.1f;
    fPosY       += iTicksDelta * fSpeedY * 0.1f;
    // Same gravity as players and enemies, added to speed per elapsed ms.
    fSpeedY     += iTicksDelta * fGravityFactor;
    // Tile tests run only during play, so on menu screens debris falls through the backdrop level.
    if (sScreen == screen.GAME) {
      if (fSpeedY > 0) {
        // Collider id -1 is neither a player (0..9) nor an enemy (10 and up), so traps and
        // collectables take no player or enemy action for it.
        int iTileBelow = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(-1), PApplet.parseInt(fPosX + iSize * 0.5f), PApplet.parseInt(fPosY + iSize),
                                                               direction.BELOW);
        if (iTileBelow != -1) {
          // BELOW returns the tile top minus 32. Adding 32 - 3 puts the particle's bottom on the
          // tile's top.
          fPosY = iTileBelow + iTileSize - iSize;
          bMoving = false;
        }
      } else {
        int iTileAbove = levels[iLevelCurrent].iCollisionCheck(PApplet.parseByte(-1), PApplet.parseInt(fPosX + iSize * 0.5f), PApplet.parseInt(fPosY + iSize),
                                                               direction.ABOVE);
        if (iTileAbove != -1) {
          // ABOVE returns the tile's bottom edge. The particle moves there, its speed unchanged,
          // and gravity turns it back.
          fPosY = iTileAbove;
        }
      }
    }
  }
}
  
/**
 * A player figure: key state from vKeyIsPressed and vKeyIsReleased drives vUpdate, which moves it
 * by elapsed time and resolves tile and enemy contacts, while vDisplay draws its HUD and animated
 * sprite.
 */
class Player {
  
  byte  bId                 = -1;
  float fPosX               = 0.0f,   fPosY             = 0.0f;
  int   iWidth              = iTileSize;
  boolean bStandsOnGround   = false;
  char  cKeyUp              = ' ',    cKeyDown          = ' ';
  char  cKeyLeft            = ' ',    cKeyRight         = ' ';
  char  cKeyFire            = ' ';
  boolean bKeyIsPressedUp   = false,  bKeyIsPressedDown = false;
  boolean bKeyIsPressedLeft = false,  bKeyIsPressedRight  = false;
  boolean bFacingRight        = true;
  PImage  graphics            = null;
  /**
   * Horizontal speed in px per ms: 0.29 * 16 ms is about 4.6 px a frame.
   */
  float fSpeed                = 0.29f;
  float fMovementVert         = 0.0f, fMovementVertMax    = 9.0f;
  int   iTicksLast            = 0;
  /**
   * Wall probes sit 9 px inside each side, so the 32-px sprite may overlap walls by 9 px.
   */
  byte  bOverlapHor           = 9;
  byte  bLives                = 0;
  int   iScore                = 0;
  int   iAnimationTicksLast   = 0;
  byte  bAnimationFrameX      = 0;
  byte  bAnimationFrameY      = 0;
  int   iAnimationTicksPerFrame = 100;
  /**
   * Upward speed at the start of a jump, in px per update.
   */
  float fSpeedJumpInitial     = -18.0f;
  PImage tilesheetOverlay     = null;
  
  Player(byte id) {
    bId                 = id;
    graphics            = loadImage(sPlayerSpritesheet);
    tilesheetOverlay    = loadImage(sTilesheetOverlay);
    // Sets position, score 0 and 3 lives.
    vResetAll();
  }
  
  public boolean bGetStanding() {
    return bStandsOnGround;
  }
  
  public int cGetColour() {
    return color(206, 76, 1);
  }
 
  public char cGetKeyUp() {
    return cKeyUp;
  }
  
  public char cGetKeyDown() {
    return cKeyDown;
  }
  
  public char cGetKeyLeft() {
    return cKeyLeft;
  }
  
  public char cGetKeyRight() {
    return cKeyRight;
  }
  
  public char cGetKeyFire() {
    return cKeyFire;
  }
  
  public float fGetMovementVert() {
    return fMovementVert;
  }
  
  public int iGetPosX() {
    return PApplet.parseInt(fPosX);
  }
  
  public int iGetPosY() {
    return PApplet.parseInt(fPosY);
  }
  
  public int iGetPosXCentre() {
    return PApplet.parseInt(fPosX) + iTileSizeHalf;
  }
  
  public int iGetPosYCentre() {
    return PApplet.parseInt(fPosY) + iTileSizeHalf;
  }
  
  public int iGetScore() {
    return iScore;
  }
  
  public void vAssignKeys(char keyUp, char keyDown, char keyLeft, char keyRight, char keyFire) {
    cKeyUp            = keyUp;
    cKeyDown          = keyDown;
    cKeyLeft          = keyLeft;
    cKeyRight         = keyRight;
    cKeyFire          = keyFire;
  }
  
  public void vDisplay(int hor) {
    pBackground.beginDraw();
    // One half-size life icon per remaining life, 10 px apart. A second player's HUD would start
    // 100 px further right.
    for (int i = 0; i < bLives; i++) {
      PImage livesPic = graphics.get(0, 0, iTileSize, iTileSize);
      pBackground.image(livesPic, 4 + i * 10 + 100 * bId, 4, iTileSizeHalf, iTileSizeHalf);
    }
    PImage rodPic         = levels[iLevelCurrent].pGetTileFromTilesheet(8, 4);
    pBackground.image(rodPic, 4 + 100 * bId, 24, iTileSizeHalf, iTileSizeHalf);
    // Translucent black for the HUD text, since fonty's dots use pBackground's fill.
    pBackground.fill(0, 120);
    pBackground.endDraw();
    fonty.output(pBackground, levels[iLevelCurrent].iGetRodsCollected() + "/" + levels[iLevelCurrent].iGetRodsPerLevel(), 22 + 100 * bId, 36);
    PImage scorePic       = levels[iLevelCurrent].pGetTileFromTilesheet(9, 3);
    pBackground.beginDraw();
    pBackground.image(scorePic, 4 + 100 * bId, 44, iTileSizeHalf, iTileSizeHalf);
    pBackground.endDraw();
    fonty.output(pBackground, str(iScore), 22 + 100 * bId, 56);
    pBackground.beginDraw();
    pBackground.image(tilesheetOverlay, 4 + 100 * bId, 64, iTileSizeHalf, iTileSizeHalf); // clock
    pBackground.endDraw();
    // Level clock in seconds with one decimal, for example 12345 ms as 12.3.
    fonty.output(pBackground, nf(levels[iLevelCurrent].iGetTicksLevelDuration() * 0.001f, 0, 1), 22 + 100 * bId, 76);
    
    // Player 0 is always drawn at the view centre, x 160, while the level scrolls under it.
    if (bId == 0) {
      hor = 0;
    }

    // Sheet row 0 holds frames facing right, row 1 frames facing left.
    if (bFacingRight) {
      bAnimationFrameY = 0;
    } else {
      bAnimationFrameY = 1;
    }
    if (bStandsOnGround) {
      if (!bKeyIsPressedLeft && !bKeyIsPressedRight) { // idle animation
        // Idle uses frames 0..3, 100 ms each. Coming from a run frame restarts at frame 0 with a
        // fresh clock.
        if (bAnimationFrameX >= 4) {
          bAnimationFrameX = 0;
          iAnimationTicksLast = millis();
        }
        int iDelta   = millis() - iAnimationTicksLast;
        if (iDelta  > iAnimationTicksPerFrame) {
          bAnimationFrameX++;
          if (bAnimationFrameX >= 4) {
            bAnimationFrameX = 0;
          }
          iAnimationTicksLast += iDelta;
        }
      } else {                                                 // run animation
        // Running uses frames 4..7. Running 450 ms steps 4, 5, 6, 7, then wraps to 4.
        if (bAnimationFrameX < 4 || bAnimationFrameX >= 8) {
          bAnimationFrameX = 4;
          iAnimationTicksLast = millis();
        }
        int iDelta   = millis() - iAnimationTicksLast;
        if (iDelta  > iAnimationTicksPerFrame) {
          bAnimationFrameX++;
          if (bAnimationFrameX >= 8) {
            // Each wrap of the run cycle plays footstep sample 0, once every 400 ms.
            vAudioPlay(0);
            bAnimationFrameX = 4;
          }
          iAnimationTicksLast += iDelta;
        }
      }
    } else {
      // In the air, frame 8 shows when no side key is held and frame 7 when one is.
      if (!bKeyIsPressedLeft && !bKeyIsPressedRight) { // jump idle
        bAnimationFrameX = 8;
      } else {                                         // jump front
        bAnimationFrameX = 7;
      }
    }
    // Cuts the chosen 32x32 frame from column bAnimationFrameX and row bAnimationFrameY of the
    // sheet.
    PImage framePic = graphics.get(iTileSize * bAnimationFrameX, iTileSize * bAnimationFrameY, iTileSize, iTileSize);
    pBackground.beginDraw();
    pBackground.image(framePic, iScreenWidthHalf - hor, fPosY);
    pBackground.endDraw();
  }
  
  public void vFire() {
    
  }
  
  public void vJump() {
    // Jumps only from the ground, so holding or repeating up in the air does nothing.
    if (bStandsOnGround) {
      vAudioPlay(2);
      bStandsOnGround    = false;
      fMovementVert      = fSpeedJumpInitial;
    }
  }
  
  /**
   * Keys are tested in the order right, left, up, down, fire, and only the first match is handled.
   * Up jumps at once, and its held flag lets vUpdate jump again on landing.
   */
  public void vKeyIsPressed(char c) {
    if (c == cKeyRight) {
      bFacingRight           = true;
      bKeyIsPressedRight     = true;
    } else if (c == cKeyLeft) {
      bKeyIsPressedLeft      = true;
      bFacingRight           = false;
    } else if (c == cKeyUp) {
      bKeyIsPressedUp        = true;
      vJump();
    } else if (c == cKeyDown) {
      bKeyIsPressedDown      = true;
    } else if (c == cKeyFire) {
      vFire();
    }
  }
  
  public void vKeyIsReleased(char c) {
    if (c == cKeyRight) {
      bKeyIsPressedRight     = false;
    } else if (c == cKeyLeft) {
      bKeyIsPressedLeft      = false;
    } else if (c == cKeyUp) {
      bKeyIsPressedUp        = false;
      // Letting go of up while rising stops the rise, so a short press gives a lower jump.
      if (fMovementVert < 0) {
        fMovementVert        = 0;
      }
    } else if (c == cKeyDown) {
      bKeyIsPressedDown      = false;
    }
  }
  
  /* Gain one life. */
  public void vLifeGained() {
    vAudioPlay(11);
    bLives++;
  }
  
  /* Lose one life; game over when none left. */
  public void vLifeLost(boolean explode) {
    vAudioPlay(7);
    if (explode) {
      levels[iLevelCurrent].vExplosion(PApplet.parseInt(fPosX + iTileSizeHalf), PApplet.parseInt(fPosY + iTileSizeHalf), color(206, 76, 1));
    }
    // bLives is a byte, and 1 life left becomes 0 here, which means game over.
    bLives--;
    if (bLives < 1) {
      // The level time is frozen before the game-over screen so the totals include this level.
      levels[iLevelCurrent].vTicksLevelDurationTrigger();
      vGoToScreenGameOver();
    } else {
      // With lives left, only the player returns to the start. Enemies and collected items stay as
      // they are.
      vResetForNextLevel();
    }
  }
  
  public void vResetAll() {
    vResetForNextLevel();
    iScore            = 0;
    bLives            = 3;
  }
  
  public void vResetForNextLevel() {
    // Player 0 starts at (64, 32), and each further id 64 px to the right.
    fPosX             = iTileSize * 2 + bId * (iTileSize * 2);
    fPosY             = iTileSize;
    bKeyIsPressedDown = false; bKeyIsPressedUp = false;
    bKeyIsPressedLeft = false; bKeyIsPressedRight  = false;
    bFacingRight        = true;
    fMovementVert       = 0;
    // Both clocks are set to now, so the first update after a reset moves almost nothing.
    iTicksLast          = iAnimationTicksLast = millis();
  }
  
  public void vScoreAdd(int points) {
    iScore += points;
  }
  
  public void vUpdate() {
    // Same time step as Enemy.vUpdate: movement uses the ms since the previous update.
    int iTicksDelta    = millis() - iTicksLast;
    iTicksLast         += iTicksDelta;
    if (bStandsOnGround) {
      /* if player stands on ground, compute his movement */
      if (bKeyIsPressedLeft) {
        fPosX         += iTicksDelta * -fSpeed;
        // Snapping works as for enemies, but with a 9-px overlap: a wall at x 64 leaves the player
        // at 96 - 9 = 87.
        int iTileLeft  = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + bOverlapHor, iGetPosYCentre(),
                                                               direction.LEFT);
        if (iTileLeft != -1) {
          fPosX        = iTileLeft - bOverlapHor;
        }
      }
      else if (bKeyIsPressedRight) {
        fPosX         += iTicksDelta * fSpeed;
        int iTileRight = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + iTileSize - 1 - bOverlapHor, iGetPosYCentre(),
            direction.RIGHT);
        if (iTileRight != -1) {
          fPosX        = iTileRight + bOverlapHor;
        }
      }

      /* handle colliison with ground to not fall down */
      int iTileBelowLeft    = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + bOverlapHor + 4, iGetPosY() + iTileSize,
                                                               direction.BELOW);
      // Two feet probes, 13 px in from each side. At x 100 they test 113 and 119, and either one
      // keeps the player standing.
      if (iTileBelowLeft   != -1) {
        fPosY               = iTileBelowLeft;
      } else {
        int iTileBelowRight = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + iTileSize - bOverlapHor - 4, iGetPosY() + iTileSize,
                                                                 direction.BELOW);
        if (iTileBelowRight != -1) {
          fPosY             = iTileBelowRight;
        } else {
          /* apply also gravity for free fall */
          fMovementVert    += iTicksDelta * fGravityFactor;
          if (fMovementVert > fMovementVertMax) {
            fMovementVert   = fMovementVertMax;
          }
          fPosY            += fMovementVert;
          bStandsOnGround   = false;
        }
      }
    }
    else {
      /* handle horizontal movement and collisions */
      if (bKeyIsPressedLeft) {
        fPosX += iTicksDelta * -fSpeed;
        // The lower wall probe sits bGrace px above the feet so a floor the player has just sunk
        // into does not block sideways motion.
        int iTileLeftBottom = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + bOverlapHor, iGetPosY() + iTileSize - 1 - bGrace,
                                                              direction.LEFT);
        if (iTileLeftBottom != -1) {
          fPosX = iTileLeftBottom - bOverlapHor;
        } else {
          int iTileLeftTop = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + bOverlapHor, iGetPosY(),
                                                                direction.LEFT);
          if (iTileLeftTop != -1) {
            fPosX = iTileLeftTop - bOverlapHor;
          }
        }
      }
      else if (bKeyIsPressedRight) {
        fPosX += iTicksDelta * fSpeed;
        int iTileRightBottom = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + iTileSize - 1 - bOverlapHor, iGetPosY() + iTileSize - 1 - bGrace,
                                                                  direction.RIGHT);
        if (iTileRightBottom != -1) {
          fPosX = iTileRightBottom + bOverlapHor;
        } else {
          int iTileRightTop = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + iTileSize - 1 - bOverlapHor, iGetPosY(),
                                                                 direction.RIGHT);
          if (iTileRightTop != -1) {
            fPosX = iTileRightTop + bOverlapHor;
          }
        }
      }

      // Vertical speed is capped at 9 px per update while falling.
      fMovementVert      += iTicksDelta * fGravityFactor;
      if (fMovementVert  > fMovementVertMax) {
        fMovementVert    =  fMovementVertMax;
      }
      fPosY              += fMovementVert;

      // A rising head checks two points. Either hit stops the rise and puts the head just under
      // the tile.
      if (fMovementVert < 0) {
        int iTileAboveLeft   = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + bOverlapHor + 4, iGetPosY(), direction.ABOVE);
        if (iTileAboveLeft  != -1) {
          fPosY           = iTileAboveLeft;
          fMovementVert   = 0;
        } else {
          int iTileAboveRight = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + iTileSize - bOverlapHor - 4, iGetPosY(), direction.ABOVE);
          if (iTileAboveRight != -1) {
            fPosY           = iTileAboveRight;
            fMovementVert   = 0;
          }
        }
      }
      else {
        // Landing plays sound 4. If up is still held, vJump starts the next jump at once.
        int iTileBelowLeft   = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + bOverlapHor + 4, iGetPosY() + iTileSize, 
                                                                 direction.BELOW);
        if (iTileBelowLeft  != -1) {
          vAudioPlay(4);
          fPosY             = iTileBelowLeft;
          bStandsOnGround   = true;
          fMovementVert     = 0;
          // Holding up makes the player bounce again and again without pressing up again.
          if (bKeyIsPressedUp) {
            vJump();
          }
        } else {
          int iTileBelowRight = levels[iLevelCurrent].iCollisionCheck(bId, iGetPosX() + iTileSize - bOverlapHor - 4, iGetPosY() + iTileSize, 
                                                                   direction.BELOW);
          if (iTileBelowRight != -1) {
            vAudioPlay(4);
            fPosY             = iTileBelowRight;
            bStandsOnGround   = true;
            fMovementVert     = 0;
            if (bKeyIsPressedUp) {
              vJump();
            }
          }
        }
      }
    }

    /* check is fallen down off screen: lost a life */
    if (fPosY > iScreenHeight) {
      // Falling below the buffer costs a life without an explosion.
      vLifeLost(false);
    }

    /* check is hit enemy on bottom side: enemy killed */
    int iCollisionEnemyBottom = levels[iLevelCurrent].iEnemyCollisionCheck(bId, iGetPosXCentre(), iGetPosY() + iTileSize - 1);
    // The bottom-centre pixel inside an enemy is a stomp, and this test runs first, so a stomp
    // wins over the harmful tests below even when the boxes also touch at the sides.
    if (iCollisionEnemyBottom != -1) {
      levels[iLevelCurrent].vEnemyLifeLost(iCollisionEnemyBottom, true);
      // With up held the player gets a full jump off the enemy. vJump needs the standing flag, so
      // it is set first.
      if (bKeyIsPressedUp) {
        bStandsOnGround = true;
        vJump();
      }
      // Points come from the enemy's type digit, which vLifeLost leaves unchanged: type 72 gives
      // 4.
      vScoreAdd(levels[iLevelCurrent].iEnemyGetPoints(iCollisionEnemyBottom));
      levels[iLevelCurrent].vEnemyKilled();
      return;
    }

    /* check is hit enemy on top or sides: lose life */
    int iCollisionEnemyTop = levels[iLevelCurrent].iEnemyCollisionCheck(bId, iGetPosXCentre(), iGetPosY());
    // Head, left-middle and right-middle points use the full box edges, not the inset. Any hit
    // costs a life and the player returns to the start.
    if (iCollisionEnemyTop != -1) {
      vLifeLost(true);
      return;
    }
    int iCollisionEnemyLeft = levels[iLevelCurrent].iEnemyCollisionCheck(bId, iGetPosX(), iGetPosYCentre());
    if (iCollisionEnemyLeft != -1) {
      vLifeLost(true);
      return;
    }
    int iCollisionEnemyRight = levels[iLevelCurrent].iEnemyCollisionCheck(bId, iGetPosX() + iTileSize - 1, iGetPosYCentre());
    if (iCollisionEnemyRight != -1) {
      vLifeLost(true);
      return;
    }
  }
}

/**
 * Text page of the About screen, drawn over the scrolling backdrop. Fire returns to the menu.
 */
class ScreenAbout {

  int iDistanceLeft = 6;
  int iDistanceTop  = 12;
  
  public void vDisplay() {

    pBackground.beginDraw();
    // Translucent black wash over the backdrop. It does not build up over frames, because the sky
    // is redrawn over the whole buffer each frame first.
    pBackground.fill(0, 40);
    pBackground.rect(0, 0, iScreenWidth, iScreenHeight);
    int iLine         = 0;
    int iLineSpread   = 8;
    pBackground.fill(0);
    pBackground.endDraw();
    fonty.output(pBackground, "J\u00f3zsef Atomick - Super Radioaktivn\u00ed Raketa, edition", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "for English", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "Control game by pressing keyboard keys first player", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "WSAD plus Q for fire button, or use four-way control", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "stick. Attack bad enemies by jumping on them.", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "Collect the six fuel rods per level to open portal", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "to next level doorway.", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "This game brings you back most popular children's", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "character hero J\u00f3zsef Atomick. Most iconic character", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "from golden-age time media Western gamer must find", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "slightly obscure. In game, there has been very small", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "tiny miniature negligible nuclear accident was", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "caused no doubt by people's enemies, and J\u00f3zsef", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "needs to find and collect back missing nuclear fuel", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "rods before they fall into wrong hands. Also,", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "people's hero in this narrative story saves peace-", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "loving productive peasants who live healthy in", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "countryside. Imperialist saboteurs trying to prevent", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "progress for atomic nuclear power plant built on", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "field what was before green pastures to help econo-", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "mic way ahead. J\u00f3zsef jumps on saboteurs to send", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "back to imperialist border, degenerates needs help", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "too in excellent people's health system, decadent", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "Westeners need find work, and too war-mongering", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "industrialists profiteers. For bad times J\u00f3zsef", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "collects some diamond jewellery in case socialist", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "worker paradise is not going to last and to help", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "start new life in decadent capitalist country.", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "This is free game to share all peasants, workers and", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.output(pBackground, "students and can be friends.", iDistanceLeft, iDistanceTop + iLineSpread * iLine++);
    fonty.alignCenter();
    fonty.output(pBackground, "Press fire to continue", iScreenWidthHalf, iScreenHeight - 3);
    fonty.alignLeft();
  }
  
  public void vKeyPressed(char k) {
    if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
      vAudioPlay(17);
      // Sets the screen directly rather than through vGoToScreenMenu, so playing samples are not
      // stopped.
      sScreen = screen.MENU;
    }
  }
}

/**
 * Inserts the player's result into the ten-row hiscore table, lets them pick a 4-letter name with
 * the direction keys, and writes all four table files when fire is pressed.
 */
class ScreenHiscoreEnter {
  
  byte  bSpacingVert          = 12;
  int   iDistanceLeft         = 28;
  int   iDistanceTop          = 84;
  int   iHiscoresEntriesNumber = 10;
  String[] sHiscoreNames;
  int[]   iHiscoreScores;
  float[] fHiscoreTimes;
  int[]   iHiscoreLevels;
  char[]   cInput;
  /**
   * Position of the letter being edited, 0..3.
   */
  byte    bHiscoreIndex       = 0;
  byte    bNameLength         = 4;
  /**
   * '@' means an empty letter. It shows as a blank and is saved as a space, and letters cycle '@',
   * 'A'..'Z'.
   */
  int     iLetterLow          = '@';
  int     iLetterHigh         = 'Z';
  int     iVertPosEnter       = 0;
  /**
   * Table row of the new entry. vInit finds it.
   */
  byte    bEntryLine          = 0;
  /**
   * Name from the previous entry, offered again as the starting name. It is empty only until the
   * first save.
   */
  String  sNameLastTime       = "";
  
  ScreenHiscoreEnter() {
    sHiscoreNames             = new String[iHiscoresEntriesNumber];
    iHiscoreScores            = new int[iHiscoresEntriesNumber];
    fHiscoreTimes             = new float[iHiscoresEntriesNumber];
    iHiscoreLevels            = new int[iHiscoresEntriesNumber];
    cInput                    = new char[bNameLength];
  }
  
  
  /**
   * Rows use the same layout as ScreenHiscoreShow, plus a highlight box and the live name drawn
   * over the entry row.
   */
  public void vDisplay() {
    pBackground.beginDraw();
    pBackground.noStroke();
    pBackground.fill(0, 40);
    pBackground.rect(0, 0, iScreenWidth, iScreenHeight);
    pBackground.fill(0);
    pBackground.endDraw();
    fonty.alignCenter();
    fonty.output(pBackground, "Hiscore List", iScreenWidthHalf, iDistanceTop - iTileSize);
    fonty.alignLeft();
    for (int i = 0; i < iHiscoresEntriesNumber; i++) {
      fonty.output(pBackground, sPadWithBlanks(i + 1, 2) + "  " + sHiscoreNames[i] + " " + sPadWithBlanks(iHiscoreScores[i], 5) + " points " + sPadWithBlanks(fHiscoreTimes[i], 4) + " secs  level " + sPadWithBlanks(iHiscoreLevels[i], 2), iDistanceLeft, iDistanceTop + bSpacingVert * i);
    }
    pBackground.beginDraw();
    pBackground.noStroke();
    pBackground.fill(220, 180, 60);
    // The row text starts with a 2-character rank and two blanks (24 px), so the name starts at x
    // 52. Letter i sits 6i further, and the box starts 1 px left of it.
    pBackground.rect(iDistanceLeft + 24 + 6 * bHiscoreIndex - 1, iDistanceTop + iVertPosEnter - 9 + 1, 7, 9);
    pBackground.fill(0);
    pBackground.endDraw();
    for (int i = 0; i < cInput.length; i++) {
      // Empty letters print as a blank, so the cursor box shows through.
      if (cInput[i] == '@') {
        fonty.output(pBackground, " ", iDistanceLeft + 24 + 6 * i, iDistanceTop + iVertPosEnter);
      } else {
        fonty.output(pBackground, cInput[i] + "", iDistanceLeft + 24 + 6 * i, iDistanceTop + iVertPosEnter);
      }
    }
    fonty.alignCenter();
    fonty.output(pBackground, "Enter name and press fire to finish", iScreenWidthHalf, 212);
    fonty.alignLeft();
  }
  
  public void vInit() {
    // The four files fill the arrays one line per row, so each file is expected to hold ten lines.
    sHiscoreNames             = loadStrings("highscorenames.txt");
    String[] lines            = loadStrings("highscorescores.txt");
    for (int i = 0; i < lines.length; i++) {
      iHiscoreScores[i]       = PApplet.parseInt(lines[i]);
    }
    lines                     = loadStrings("highscoretimes.txt");
    for (int i = 0; i < lines.length; i++) {
      fHiscoreTimes[i]        = PApplet.parseFloat(lines[i]);
    }
    lines                     = loadStrings("highscorelevels.txt");
    for (int i = 0; i < lines.length; i++) {
      iHiscoreLevels[i]       = PApplet.parseInt(lines[i]);
    }
    // Walks up from the last row while the player beats the row: a higher score, or an equal score
    // in less total time. It stops at row 0 or one row below the first row it does not beat.
    bEntryLine                = PApplet.parseByte(iHiscoresEntriesNumber - 1);
    // Scores 500, 300 and 100 in rows 7..9 and a player score of 400: rows 9 and 8 are beaten, row
    // 7 is not, so the entry goes to row 8.
    while (true) {
      if (players[0].iGetScore() > iHiscoreScores[bEntryLine]
          || (players[0].iGetScore() == iHiscoreScores[bEntryLine]
          && (iGetTicksLevelDurationFinalTotal() * 0.001f < fHiscoreTimes[bEntryLine]))) {
        if (bEntryLine == 0) {
          println("we are top");
          break;
        }
        bEntryLine--;
      } else {
        // This expects the player to beat row 9, which vGoToScreenHiscoreShow checks before coming
        // here.
        bEntryLine++;
        break;
      }
    }
    // Rows move down one from the bottom up to the entry row, so the old last row drops off.
    for (int i = iHiscoresEntriesNumber - 1; i > bEntryLine; i--) {
      sHiscoreNames[i]         = sHiscoreNames[i - 1];
      iHiscoreScores[i]        = iHiscoreScores[i - 1];
      fHiscoreTimes[i]         = fHiscoreTimes[i - 1];
      iHiscoreLevels[i]        = iHiscoreLevels[i - 1];
    }
    // Four blanks hold the row until vSave writes the chosen name.
    sHiscoreNames[bEntryLine]  = "    ";
    iHiscoreScores[bEntryLine] = players[0].iGetScore();
    // The time is rounded to one decimal the same way it is later saved and shown.
    fHiscoreTimes[bEntryLine]  = PApplet.parseFloat(nf(iGetTicksLevelDurationFinalTotal() * 0.001f, 0, 1));
    iHiscoreLevels[bEntryLine] = iLevelCurrentSavedForHighscoreEntry;
    // The previous name is offered again, with its spaces turned back into '@' so they count as
    // empty.
    if (!sNameLastTime.equals("")) {
      for (int i = 0; i < cInput.length; i++) {
        if (sNameLastTime.charAt(i) == ' ') {
          cInput[i]        = PApplet.parseChar(iLetterLow);
        } else {
          cInput[i]        = sNameLastTime.charAt(i);
        }
      }
    } else {
      for (int i = 0; i < cInput.length; i++) {
        cInput[i]        = PApplet.parseChar(iLetterLow);
      }
    }
    
    bHiscoreIndex            = 0;
    iVertPosEnter            = bEntryLine * bSpacingVert;
    // A burst from the global particle pool, centred on the first letter box.
    vExplosion(iDistanceLeft + 24 + 6 * bHiscoreIndex - 1+ 4, iDistanceTop + iVertPosEnter - 9 + 1 + 4, color(220, 180, 60));
  }
  
  public void vKeyPressed(char k) {
    if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
      vKeySelect();
    }
    else if (k == players[0].cGetKeyUp()) {
      vKeyUp();
    }
    else if (k == players[0].cGetKeyDown()) {
      vKeyDown();
    }
    else if (k == players[0].cGetKeyLeft()) {
      vKeyLeft();
    }
    else if (k == players[0].cGetKeyRight()) {
      vKeyRight();
    }
  }
  
  public void vKeyUp() {
    // Up goes one letter forward, wrapping 'Z' back to '@'.
    if (cInput[bHiscoreIndex] == iLetterHigh) {
      cInput[bHiscoreIndex] = PApplet.parseChar(iLetterLow);
    } else {
      cInput[bHiscoreIndex] = PApplet.parseChar(cInput[bHiscoreIndex] + 1);
    }
  }
  
  public void vKeyDown() {
    // Down goes one letter back, wrapping '@' to 'Z'.
    if (cInput[bHiscoreIndex] == iLetterLow) {
      cInput[bHiscoreIndex] = PApplet.parseChar(iLetterHigh);
    } else {
      cInput[bHiscoreIndex] = PApplet.parseChar(cInput[bHiscoreIndex] - 1);
    }
  }
  
  public void vKeyLeft() {
    // The cursor stays within 0..3.
    bHiscoreIndex--;
    if (bHiscoreIndex < 0) {
      bHiscoreIndex = 0;
    }
  }
  
  public void vKeyRight() {
    bHiscoreIndex++;
    if (bHiscoreIndex >= bNameLength) {
      bHiscoreIndex   = PApplet.parseByte(bNameLength - 1);
    }
  }
  
  public void vKeySelect() {
    vExplosion(iDistanceLeft + 24 + 6 * bHiscoreIndex - 1 + 4, iDistanceTop + iVertPosEnter - 9 + 1 + 4, color(220, 180, 60));
    vSave();
  }
  
  public void vSave() {
    // The name is rebuilt from the letters, with empty ones turned into spaces in cInput too.
    sHiscoreNames[bEntryLine]   = "";
    for (int i = 0; i < cInput.length; i++) {
      if (cInput[i] == iLetterLow) {
        cInput[i]               = ' ';
      }
      sHiscoreNames[bEntryLine] += cInput[i];
    }
    sNameLastTime               = sHiscoreNames[bEntryLine];
    // Processing's loadStrings reads from the sketch's data folder, so the writes go to data/
    // paths for the next read to find them.
    saveStrings("data/highscorenames.txt", sHiscoreNames);
    String[] lines              = new String[iHiscoreScores.length];
    for (int i = 0; i < lines.length; i++) {
      lines[i]                  = str(iHiscoreScores[i]);
    }
    saveStrings("data/highscorescores.txt", lines);
    lines                       = new String[fHiscoreTimes.length];
    for (int i = 0; i < lines.length; i++) {
      lines[i]                  = str(fHiscoreTimes[i]);
    }
    saveStrings("data/highscoretimes.txt", lines);
    lines                       = new String[iHiscoreLevels.length];
    for (int i = 0; i < lines.length; i++) {
      lines[i]                  = str(iHiscoreLevels[i]);
    }
    saveStrings("data/highscorelevels.txt", lines);
    // The score is cleared before leaving, so the hiscore check in vGoToScreenHiscoreShow compares
    // a score of 0 against row 9.
    players[0].vResetAll();
    vGoToScreenHiscoreShow();
  }
}

/**
 * Read-only view of the hiscore table. vInit must run before the lowest-row getters or vDisplay,
 * and vGoToScreenHiscoreShow does that on every entry.
 */
class ScreenHiscoreShow {
  
  byte  bSpacingVert          = 12;
  int   iDistanceLeft         = 28;
  int   iDistanceTop          = 84;
  int   iHiscoresEntriesNumber = 10;
  String[] sHiscoreNames      = new String[iHiscoresEntriesNumber];
  int[]   iHiscoreScores      = new int[iHiscoresEntriesNumber];
  float[] fHiscoreTimes       = new float[iHiscoresEntriesNumber];
  int[]   iHiscoreLevels      = new int[iHiscoresEntriesNumber];
  
  public int iGetScoreLowestHiscore() {
    // Row 9 is the lowest of the ten rows.
    return iHiscoreScores[9];
  }
  
  public float fGetScoreLowestTime() {
    return fHiscoreTimes[9];
  }
  
  public void vDisplay() {
    pBackground.beginDraw();
    pBackground.noStroke();
    pBackground.fill(0, 40);
    pBackground.rect(0, 0, iScreenWidth, iScreenHeight);
    pBackground.fill(0);
    pBackground.endDraw();
    fonty.alignCenter();
    fonty.output(pBackground, "Hiscore List", iScreenWidthHalf, iDistanceTop - iTileSize);
    fonty.alignLeft();
    for (int i = 0; i < iHiscoresEntriesNumber; i++) {
      fonty.output(pBackground, sPadWithBlanks(i + 1, 2) + "  " + sHiscoreNames[i] + " " + sPadWithBlanks(iHiscoreScores[i], 5) + " points " + sPadWithBlanks(fHiscoreTimes[i], 4) + " secs  level " + sPadWithBlanks(iHiscoreLevels[i], 2), iDistanceLeft, iDistanceTop + bSpacingVert * i);
    }
    fonty.alignCenter();
    fonty.output(pBackground, "Press fire to continue", iScreenWidthHalf, 212);
    fonty.alignLeft();
  }
  
  public void vInit() {
    // Reloads from the files each time, so a just-saved entry shows up.
    sHiscoreNames             = loadStrings("highscorenames.txt");
    String[] lines            = loadStrings("highscorescores.txt");
    for (int i = 0; i < lines.length; i++) {
      iHiscoreScores[i]       = PApplet.parseInt(lines[i]);
    }
    lines                     = loadStrings("highscoretimes.txt");
    for (int i = 0; i < lines.length; i++) {
      fHiscoreTimes[i]        = PApplet.parseFloat(lines[i]);
    }
    lines                     = loadStrings("highscorelevels.txt");
    for (int i = 0; i < lines.length; i++) {
      iHiscoreLevels[i]       = PApplet.parseInt(lines[i]);
    }
  }
  
  public void vKeyPressed(char k) {
    // Fire goes back to the menu through vGoToScreenMenu, which also stops playing samples.
    if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
      vGoToScreenMenu();
    }
  }
}

/**
 * Five-item main menu moved with player 0's up and down keys. Fire runs the selected item.
 */
class ScreenMenu {
  
  byte  bItemSelected   = 0;
  /**
   * The selection cycles through items 0..4.
   */
  byte  bItemNumber     = 5;
  byte  bSpacingVert    = PApplet.parseByte(iTileSize);
  int   iDistanceLeft   = 100;
  int   iDistanceTop    = 148;
  PImage graphics = null;
  
  ScreenMenu() {
    // The cursor is frame 0 of the player sprite sheet.
    graphics = loadImage(sPlayerSpritesheet);
  }

  public void vKeyPressed(char k) {
    // Space, Enter and player 0's fire key all select. Left and right are ignored.
    if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
      vKeySelect();
    } else if (k == players[0].cGetKeyDown()) {
      vKeyDown();
    } else if (k == players[0].cGetKeyUp()) {
      vKeyUp();
    }
  }
  
  public void vKeyDown() {
    vAudioPlay(18);
    bItemSelected++;
    // Wraps from the last item to the first, and the up key below wraps the other way.
    if (bItemSelected >= bItemNumber) {
      bItemSelected = 0;
    }
  }
  
  public void vKeyUp() {
    vAudioPlay(18);
    bItemSelected--;
    if (bItemSelected < 0) {
      bItemSelected = PApplet.parseByte(bItemNumber - 1);
    }
  }
  
  public void vKeySelect() {
    vAudioPlay(17);
    // Starting play needs iLevelCurrent to be 0, because vGoToScreenGame advances it to 1, the
    // first playable level. Levels 1..12 start afresh, without an earlier game's enemies, kills
    // and durations.
    if (bItemSelected == 0) {
      for (int i = 0; i < iPlayersNumber; i++) {
        players[i].vResetAll();
      }
      for (int i = 1; i < iNumberLevels; i++) {
        // Level 0 is kept, since it is the backdrop behind the menu screens.
        levels[i]          = new Level(i);
      }
      vGoToScreenGame();
    }
    else if (bItemSelected == 1) {
      vToggleAudio();
    }
    else if (bItemSelected == 2) {
      vGoToScreenHiscoreShow();
    }
    else if (bItemSelected == 3) {
      vGoToScreenAbout();
    }
    else {
      // Item 4 quits the sketch.
      exit();
    }
  }
  
  public void vDisplay() {
    pBackground.beginDraw();
    pBackground.noStroke();
    pBackground.fill(0, 40);
    pBackground.rect(0, 0, iScreenWidth, iScreenHeight);
    pBackground.image(pLogo, iScreenWidth * 0.5f - pLogo.width * 0.5f + 10, iDistanceTop - 120);
    int iLine          = 0;
    pBackground.fill(0);
    pBackground.endDraw();
    fonty.alignLeft();
    fonty.output(pBackground, "Play Game", iDistanceLeft + iTileSize,     iDistanceTop + bSpacingVert * iLine++);
    if (bAudioIsOn) {
      fonty.output(pBackground, "Toggle Audio: On",      iDistanceLeft + iTileSize, iDistanceTop + bSpacingVert * iLine++);
    } else {
      fonty.output(pBackground, "Toggle Audio: Off",     iDistanceLeft + iTileSize, iDistanceTop + bSpacingVert * iLine++);
    }
    fonty.output(pBackground, "Hiscores",     iDistanceLeft + iTileSize, iDistanceTop + bSpacingVert * iLine++);
    fonty.output(pBackground, "About",        iDistanceLeft + iTileSize, iDistanceTop + bSpacingVert * iLine++);
    fonty.output(pBackground, "Quit",         iDistanceLeft + iTileSize, iDistanceTop + bSpacingVert * iLine++);
    pBackground.beginDraw();
    // The cursor sits left of the selected line, 25 px above its text baseline.
    pBackground.image(graphics.get(0 * iTileSize, 0, iTileSize, iTileSize), iDistanceLeft,     iDistanceTop  + bSpacingVert * bItemSelected - 25);
    pBackground.endDraw();
  }
  
  public void vToggleAudio() {
    // The toggle comes before the call, so the click sounds only when audio is switched on.
    bAudioIsOn = !bAudioIsOn;
    vAudioPlay(17);
  }
}

/**
 * Near parallax layer: the same wrap as Clouds, but scrolling at half the offset.
 */
class Sky {
  
  PImage img = null;
  
  Sky() {
    img = loadImage("sky3_640x256.png");
  }
  
  public void vDisplay(int hor) {
    // Half speed: an offset of 1500 gives 750, which wraps to 110 on a 640-px image.
    hor = (int) (hor * 0.5f);
    if (hor > img.width) {
      hor %= img.width;
    }
    pBackground.beginDraw();
    if (hor >= iScreenWidth) {
      pBackground.image(img, -hor + img.width, 0);   
    }
    pBackground.image(img, -hor, 0);
    pBackground.endDraw();
  }
}

/* 
All tilesheet items are 32x32 pixel size.
*/
class Tile {
  /**
   * Index in the level's tile array.
   */
  int iId               = -1;
  int iPosX             = 0;
  int iPosY             = 0;
  /**
   * Set by vAdd from the code. It decides which branch of iCollisionCheck applies.
   */
  tileType type         = tileType.INVISIBLE;
  int iTypeNumber       = -1;
  PImage img            = null;
  /**
   * Only SOLID tiles block movement. Traps, collectables and specials act on touch but let sprites
   * pass.
   */
  boolean isCollidable  = false;
  boolean isShown       = false;
  
  Tile(int id) {
    iId                 = id;
  }
  
  /* x and y are player's or enemy's position. that is checked
     for collidable tiles and non-collidable tile type effect. 
     Returns: 
        -1: no collision
         0 and more: is collision, position to place collider at */
  public int iCollisionCheck(byte colliderId, int x, int y, direction side) {
    // A hidden tile (taken item, spawn point, empty cell) has no effect at all.
    if (!isShown) {
      return -1;
    }
    // Decorations and hidden-type tiles never react.
    if (!isCollidable && type != tileType.TRAP &&
                         type != tileType.COLLECTABLE &&
                         type != tileType.SPECIAL) {
      return -1;
    }
    // Solid tiles return the edge to snap to. Callers compare the result to -1, so a snap position
    // of -1 would read as no collision.
    if (isCollidable) {
      if (side == direction.ABOVE) {
        return iGetPositionCollision(direction.ABOVE);
      } else
      if (side == direction.RIGHT) {
        return iGetPositionCollision(direction.RIGHT);
      } else
      if (side == direction.BELOW) {
        return iGetPositionCollision(direction.BELOW);
      } else {
        return iGetPositionCollision(direction.LEFT);
      }
    }
    /* check if is trap for collider player or enemy */
    if (type == tileType.TRAP) {
      // Trap 32 disappears with a burst in the colour of whatever touched it. Any trap then takes
      // a life from a player or kills an enemy.
      if (iTypeNumber == 32) {
        isShown           = false;
        int c             = 0;
        if (colliderId >= 0 && colliderId < 10) {
          c               = players[colliderId].cGetColour();
        } else if (colliderId >= 10) {
          c               = levels[iLevelCurrent].cEnemyGetColour(colliderId - 10);
        }
        levels[iLevelCurrent].vExplosion(iPosX + iTileSizeHalf, iPosY + iTileSizeHalf, c);
      }
      // Players are ids 0..9 and enemies 10 and up. Negative ids, as used by particles, take no
      // life.
      if (colliderId >= 0 && colliderId < 10) {
        players[colliderId].vLifeLost(true);
      } else if (colliderId >= 10) {
        levels[iLevelCurrent].vEnemyLifeLost(colliderId - 10, true);
      }
      return -1;
    }
    /* if collectable, check if collected */
    if (type == tileType.COLLECTABLE) {
      // A rod counts only for players. Code 43 lies outside every range tested here, so the tile
      // stays visible but inert, and each rod counts once.
      if (iTypeNumber >= 44 && iTypeNumber < 50) {                // rod
        if (colliderId >= 0 && colliderId < 10) {
          levels[iLevelCurrent].vRodCollected();                  // update in-game level counter and sound
          iTypeNumber = 43;                                       // change rod state
          img          = levels[iLevelCurrent]
                              .pGetTileFromTilesheet(3, 4);
        }
        return -1;
      } else if (iTypeNumber >= 34 && iTypeNumber < 40) {         // score collectable
        if (colliderId >= 0 && colliderId < 10) {
          vAudioPlay(10);
          players[colliderId].vScoreAdd(iPointsCollectable);
          isShown             = false;
        }
        return -1;
      } else if (iTypeNumber      == 40) {                        // extra life
        if (colliderId >= 0 && colliderId < 10) {
          players[colliderId].vLifeGained();
          isShown              = false;
        }
      }
    } else if (type == tileType.SPECIAL) {                        // special (closed and open exit door)
      // Door 71 works only once all rods are collected. Tile 78 always leads to the next level.
      if (colliderId >= 0 && colliderId < 10) {                   // if player touches this, level up
        if (iTypeNumber == 71) {
          if (levels[iLevelCurrent].iGetRodsCollected() >= levels[iLevelCurrent].iGetRodsPerLevel()) {
            vLevelUp();
          }
        }
        else if (iTypeNumber == 78) {
          vLevelUp();
        }
      } else if (colliderId >= 10) {                              // if enemy reaches this, disappear and add enemy to next level
        // An enemy that reaches a special tile leaves this level, and one of the same type starts
        // at (64, 32) in the next level.
        levels[iLevelCurrent].vEnemyLifeLost(colliderId - 10, false);
        if (iLevelCurrent + 1 < iNumberLevels) {
          levels[iLevelCurrent + 1].vEnemyAdd(levels[iLevelCurrent].iEnemyGetType(colliderId - 10), iTileSize * 2, iTileSize,
                                              levels[iLevelCurrent].pGetTileFromTilesheet(2, 7));
        }
      }
      // Specials never block, so sprites walk through doors.
      return -1;
    }
    return -1;
  }
  
  public boolean bIsCollidable() {
    return isCollidable;
  }
  
  public boolean bIsShown() {
    return isShown;
  }
  
  public int iGetPosX() {
    return iPosX;
  }
  
  public int iGetPosY() {
    return iPosY;
  }
  
  /**
   * ABOVE gives the tile's bottom, BELOW the top minus one tile, LEFT the right edge, and RIGHT
   * the left edge minus one tile. Each is the spot for a 32-px collider's top-left corner next to
   * the tile. A tile at (64, 96) gives 128, 64, 96 and 32.
   */
  public int iGetPositionCollision(direction d) {
    if (d == direction.ABOVE) {
      return iPosY + iTileSize;
    } else if (d == direction.RIGHT) {
      return iPosX - iTileSize;
    } else if (d == direction.BELOW) {
      return iPosY - iTileSize;
    } else if (d == direction.LEFT) {
      return iPosX + iTileSize;
    }
    return -1;
  }

  public void vAdd(int typeNumber, int x, int y, PImage p) {
    iPosX             = x;
    iPosY             = y;
    img               = p;
    iTypeNumber       = typeNumber;
    // Code 0 is the '.' layout character, an empty cell.
    if (iTypeNumber == 0) {
      type           = tileType.INVISIBLE;
    } else if (iTypeNumber < 30) {
      type           = tileType.SOLID;
    } else if (iTypeNumber < 34) {
      type           = tileType.TRAP;
    } else if (iTypeNumber < 50) {
      type           = tileType.COLLECTABLE;
    } else if (iTypeNumber < 70) {
      type           = tileType.DECORATION;
    } else {
      type           = tileType.SPECIAL;
    }
    // Each kind gets its starting visibility and solidity here. Taking an item later changes only
    // isShown.
    if (type         == tileType.INVISIBLE) {
      isCollidable   = false;
      isShown        = false;
    } else if (type  == tileType.SOLID) {
      isCollidable   = true;
      isShown        = true;
    } else if (type  == tileType.TRAP) {
      isCollidable   = false;
      isShown        = true;
    } else if (type  == tileType.COLLECTABLE) {
      isCollidable   = false;
      isShown        = true;
    } else if (type  == tileType.DECORATION) {
      isCollidable   = false;
      isShown        = true;
    } else if (type  == tileType.SPECIAL) {
      // Codes 72..75 are enemy spawn points. They add an enemy to levels[iLevelCurrent], which
      // must be the level being loaded, and stay hidden.
      if (iTypeNumber + 46 >= 118 && iTypeNumber + 46 < 122) {    // enemy spawn tiles
        levels[iLevelCurrent].vEnemyAdd(iTypeNumber, x, y, p);
        isShown      = false;
        isCollidable = false;
      } else {
        isCollidable = false;
        isShown      = true;
      }
    }
  }

  public void vDisplay(int hor) {
    if (!isShown) {
      return;
    }
    // Tiles fully outside the view are skipped. The test allows one tile width on the left so a
    // partly visible tile still draws.
    if ((iPosX - hor) < -iTileSize || (iPosX - hor) > iScreenWidth) {
      return;
    }
    // Until all rods are in, door 71 draws as the closed door from cell (0, 7) in place of its own
    // image.
    if (iTypeNumber == 71 &&
                       levels[iLevelCurrent].iGetRodsCollected()
                       < levels[iLevelCurrent].iGetRodsPerLevel()) {   // closed door rods exit level
      pBackground.beginDraw();
      pBackground.image(levels[iLevelCurrent].pGetTileFromTilesheet(0, 7), iPosX - hor, iPosY, iTileSize, iTileSize);
      pBackground.endDraw();
      return;
    }
    /* display default tile otherwise */
    pBackground.beginDraw();
    pBackground.image(img, iPosX - hor, iPosY, iTileSize, iTileSize);
    pBackground.endDraw();
  }
}
  
  
  // global variables

  /* low resolution drawing area, scaled up to the display */
  int iScreenWidth      = 320;
  /**
   * Game-wide settings and state, read and changed directly by the inner classes.
   */
  int iScreenHeight     = 256;
  int iScreenWidthHalf = PApplet.parseInt(iScreenWidth * 0.5f);
  /**
   * Largest layout a level can hold, in cells.
   */
  int iNumberTiles      = 640;
  int iNumberEnemies    = 20;
  /**
   * Level 0 is the backdrop behind menus. Play covers levels 1..12, since vGoToScreenGame advances
   * from 0 before loading.
   */
  int iNumberLevels     = 13;
  int iNumberParticles  = 256;
  /**
   * 10 columns by 8 rows of 32-px cells, which covers the whole buffer.
   */
  int iNumberLeafs      = 80;
  Sky sky               = null;
  Clouds clouds         = null;
  Level[] levels        = new Level[iNumberLevels];
  /**
   * Global debris pool, drawn in buffer coordinates over every screen. The hiscore bursts use it.
   */
  Particle[] particles  = new Particle[iNumberParticles];
  Leaf[] leafs          = new Leaf[iNumberLeafs];
  int iLevelCurrent     = 0;
  /**
   * vGoToScreenTransitionOut sets iLevelCurrent back to 0, so the level reached is kept here for
   * the hiscore row.
   */
  int iLevelCurrentSavedForHighscoreEntry = 0;
  int iTileSize         = 32;
  int iTileSizeHalf     = PApplet.parseInt(iTileSize * 0.5f);
  screen sScreen        = screen.TITLE;
  PImage pTitle         = null;
  PImage pLogo          = null;
  /**
   * Scroll of the backdrop level on non-game screens. It moves 0.05 px per ms and turns at either
   * end.
   */
  float fLevelIdlePosition = 0;
  byte  bLevelIdleDirection = -1;
  int   iLevelIdleTicks = 0;
  /**
   * Added to vertical speed per elapsed ms for players, enemies and particles.
   */
  float fGravityFactor  = 0.06f;
  byte  bGrace          = 3;                              // grace fall range from last solid brick
  int iPlayersNumber    = 1;
  /**
   * Player 0 supplies the key set that every screen and both gamepads map to.
   */
  Player[] players      = new Player[iPlayersNumber];
  int iPointsCollectable = 10;
  int iPointsEnemy      = 2;
  String sPlayerSpritesheet = "surge_mod5.png";           // 32x32 pixels
  String sTilesheet = "tilesheet8_320x256_trans.png";
  String sTilesheetOverlay = "tilesheet_overlay_32x32_trans.png";
  /**
   * Created with the fields. setup calls vInit before any text is drawn by the menu screens.
   */
  Fonty fonty           = new Fonty();
  ScreenMenu screenMenu = null;
  ScreenAbout screenAbout = null;
  ScreenHiscoreShow screenHiscoreShow = null;
  ScreenHiscoreEnter screenHiscoreEnter = null;
  int iTicksTimedEvent  = 7000;                           // sound effect randomly triggering 
  float fTimedEventChance = 0.5f; 
  
  // drawable output buffer (needed for output scaling)
  
  int iResLowX = iScreenWidth;
  int iResLowY = iScreenHeight;
  /**
   * Scale and centring offsets for the final blit, worked out once in setup.
   */
  float fFactor = 1;
  int iOffsetX = 0;
  int iOffsetY = 0;
  PGraphics pBackground;
  
  int iTicksLast = 0;
  
  // joysticks support
  
  ControlIO control;
  ControlDevice joystick0 = null;
  ControlDevice joystick1 = null;
  /**
   * Held state per input: 0 buttons, 1 up, 2 down, 3 left, 4 right. An action is sent only when a
   * flag changes, so holding sends one press.
   */
  boolean[] bJoystick0Controls = new boolean[5];
  boolean[] bJoystick1Controls = new boolean[5];
  int buttonNumber = 12;
  int[] joypadButtons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};    // button i maps to i

  boolean gamepad = false;
  boolean but     = false;
  
  // audio (minim library)
  
  Minim minim;
  AudioOutput out;
  Sampler[] samples;
  /**
   * vAudioPlay checks this before every sound. The menu toggles it.
   */
  boolean bAudioIsOn = true;
  
  /**
   * Builds the buffer, screens, levels, players and pools, finds gamepads and loads the sound
   * samples, before the first draw().
   */
  public void setup() {
    noCursor();
    
    // drawable output buffer (needed for output scaling)
    
    pBackground    = createGraphics(iResLowX, iResLowY);
    
    println("w " + width + " h " + height);
    println("we want resolution " + iResLowX + "x" + iResLowY);
    // On a 1920x1080 display, x scale 6 and y scale 4.22. The smaller one is kept, so the image is
    // 1350 px wide and centred with 285 px on each side.
    float fFactorX = (float) width / iResLowX;
    float fFactorY = (float) height / iResLowY;
    println("factor x " + fFactorX + " y " + fFactorY);
    // Keeps the pixel aspect square by using the smaller factor and centring along the other axis.
    if (fFactorX <= fFactorY) {
      fFactorY = fFactorX;
      iOffsetX = 0;
      iOffsetY = (int) ((height - iResLowY * fFactorY) * 0.5f);
    } else {
      fFactorX = fFactorY;
      iOffsetX = (int) ((width - iResLowX * fFactorX) * 0.5f);
      iOffsetY = 0;
    }
    fFactor = fFactorX;

    background(0);
    
    surface.setTitle("J\u00f3zsef Atomick");
    noStroke();
    sky = new Sky();
    clouds = new Clouds();
    screenMenu = new ScreenMenu();
    screenAbout = new ScreenAbout();
    screenHiscoreShow = new ScreenHiscoreShow();
    screenHiscoreEnter = new ScreenHiscoreEnter();
    // Every level object exists before any layout is loaded, because spawn tiles write enemies
    // into levels[iLevelCurrent]. So iLevelCurrent names each level while it loads.
    for (int i = 0; i < levels.length; i++) {
      levels[i]              = new Level(i);
    }
    for (int i = 0; i < levels.length; i++) {
      iLevelCurrent          = i;
      levels[i].vInitTiles(i);
    }
    iLevelCurrent            = 0;
    // Players are made after the levels. Their constructor loads the sprite sheets and resets
    // position, score and lives.
    for (int i = 0; i < iPlayersNumber; i++) {
      players[i]             = new Player(PApplet.parseByte(i));
    }
    // Player 0 uses W, S, A, D and Q. Gamepad input is turned into these same characters.
    players[0].vAssignKeys('w', 's', 'a', 'd', 'q');
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new Particle(i);
    }
    for (int i = 0; i < leafs.length; i++) {
      leafs[i] = new Leaf(i);
    }
    pTitle = loadImage("title3_320x256_greens.png");
    pLogo = loadImage("logo4_160x98_trans.png");
    /* get joystick 0 and 1 */
    control = ControlIO.getInstance(this);
    // Looks for the first two devices whose description contains the searched text. The first one
    // found is joystick0.
    println(control.getDevices());
    List<ControlDevice> devices = control.getDevices();
    int loc = 0;
    int[] devicesPlayers = {-1, -1};
    for (int i = 0; i < devices.size(); i++) {
      String name = devices.get(i).toString();
      loc = name.indexOf("Xin-Mo");
      println(loc);
      if (loc != -1) {
        // Once the first match is stored, the second ends the search.
        if (devicesPlayers[0] != -1) {
          devicesPlayers[1] = i;
          break;
        }
        devicesPlayers[0] = i;
      }
    }
    // With no match the gamepad code in draw() is skipped. With one match joystick1 stays null.
    if (devicesPlayers[0] == -1) {
      println("No joysticks connected");
      gamepad = false;
    } else if (devicesPlayers[1] == -1) {
      println("One joystick connected on position " + devicesPlayers[0]);
      gamepad = true;
      joystick0 = control.getDevice(devicesPlayers[0]);
    } else {
      println("Two joysticks connected on position " + devicesPlayers[0]  + " and " + devicesPlayers[1]);
      gamepad = true;
      joystick0 = control.getDevice(devicesPlayers[0]);
      joystick1 = control.getDevice(devicesPlayers[1]);
    }
    
    // audio init
    
    minim = new Minim(this);
    
    // Starts the line out.
    
    out = minim.getLineOut();
    
    // 23 samples. The array index is the number that vAudioPlay takes.
    samples = new Sampler[23];
    
    // Each sample can sound twice at the same time.
    byte bVoices = 2;
    samples[0] = new Sampler("./audio/Retro Instrument - drumset - C12.wav", bVoices, minim);
    samples[1] = new Sampler("./audio/mixkit-explainer-video-game-alert-sweep-236.wav", bVoices, minim);
    samples[2] = new Sampler("./audio/Pop_1.wav", bVoices, minim);
    samples[3] = new Sampler("./audio/Button_13.wav", bVoices, minim);
    samples[4] = new Sampler("./audio/Hit_3.wav", bVoices, minim);
    samples[5] = new Sampler("./audio/Click_9.wav", bVoices, minim);
    samples[6] = new Sampler("./audio/Retro Impact Punch 07.wav", bVoices, minim);
    samples[7] = new Sampler("./audio/Retro Computer 02.wav", bVoices, minim);
    samples[8] = new Sampler("./audio/mixkit-winning-a-coin-video-game-2069.wav", bVoices, minim);
    samples[9] = new Sampler("./audio/mixkit-video-game-treasure-2066.wav", bVoices, minim);
    samples[10] = new Sampler("./audio/mixkit-extra-bonus-in-a-video-game-2045.wav", bVoices, minim);
    samples[11] = new Sampler("./audio/Retro PowerUP 09.wav", bVoices, minim);
    samples[12] = new Sampler("./audio/Retro Turn Off 12.wav", bVoices, minim);
    samples[13] = new Sampler("./audio/Retro Ambience 02.wav", bVoices, minim);
    samples[14] = new Sampler("./audio/mixkit-arcade-video-game-scoring-presentation-274.wav", bVoices, minim);
    samples[15] = new Sampler("./audio/Retro Ambience Short 09.wav", bVoices, minim);
    samples[16] = new Sampler("./audio/mixkit-game-level-completed-2059.wav", bVoices, minim);
    samples[17] = new Sampler("./audio/Click_4.wav", bVoices, minim);
    samples[18] = new Sampler("./audio/Button_4.wav", bVoices, minim);
    samples[19] = new Sampler("./audio/Retro Roar Krushed 01.wav", bVoices, minim);
    samples[20] = new Sampler("./audio/Retro Birds 07.wav", bVoices, minim);
    samples[21] = new Sampler("./audio/Retro Crow 01.wav", bVoices, minim);
    samples[22] = new Sampler("./audio/Retro Owl 01.wav", bVoices, minim);
    
    // Each sampler is connected to the line out before any trigger.
    for (int i = 0; i < samples.length; i++) {
      samples[i].patch(out);
    }
    
    // Starts sample 13 directly, without the audio flag check.
    samples[13].trigger();
    
    // init fonty font
    
    fonty.vInit();
  }
  
  /**
   * Sums kills over levels 1..12. A new game builds new Level objects, so unplayed levels add 0.
   */
  public int iGetEnemiesKilledTotal() {
    int iValue      = 0;
    for (int i = 1; i < iNumberLevels; i++) {
      iValue += levels[i].iGetEnemiesKilled();
    }
    return iValue;
  }
  
  /**
   * Rods needed for levels 1..n, 6 each: n 2 gives 12. The game-over screen adds the current
   * level's rods, so level 3 with 2 rods shows 14/18.
   */
  public int iGetRodsAllLevels(int iUpToLevel) {
    if (iUpToLevel == 0) {
      return 0;
    }
    int iValue = 0;
    for (int i = 1; i <= iUpToLevel; i++) {
      iValue += levels[i].iGetRodsPerLevel();
    }
    return iValue;
  }
  
  /**
   * Sum of frozen level times for 1..12, in ms. It is compared against hiscore times in seconds
   * after multiplying by 0.001.
   */
  public int iGetTicksLevelDurationFinalTotal() {
    int iValue      = 0;
    for (int i = 1; i < iNumberLevels; i++) {
      iValue += levels[i].iGetTicksLevelDurationFinal();
    }
    return iValue;
  }
  
  /**
   * Rounds to one decimal, then pads so the part before the point has `length` characters: 12.34
   * with length 4 becomes "  12.3".
   */
  public String sPadWithBlanks(float value, int length) {
    value          = PApplet.parseFloat(nf(value, 0, 1));
    // The - 2 removes the point and the one decimal digit from the count.
    int iLengthMissing = length - (("" + value).length() - 2);
    String sReturn = "";
    for (int i = 0; i < iLengthMissing; i++) {
      sReturn += " ";
    }
    return sReturn + value;
  }
  
  /**
   * Pads with leading blanks to `length` characters: 42 with length 5 gives "   42". Longer
   * numbers are left as they are.
   */
  public String sPadWithBlanks(int value, int length) {
    int iLengthMissing = length - ("" + value).length();
    String sReturn = "";
    for (int i = 0; i < iLengthMissing; i++) {
      sReturn += " ";
    }
    return sReturn + value;
  }
  
  /**
   * Plays sample `sample` unless audio is off. Indexes 0..22 are valid.
   */
  public void vAudioPlay(int sample) {
    if (bAudioIsOn) {
      samples[sample].trigger();
    }
  }
  
  /**
   * Stops every sampler. vGoToScreenMenu calls this before its click.
   */
  public void vAudioStop() {
    for (int i = 0; i < samples.length; i++) {
      samples[i].stop();
    }
  }
  
  /**
   * Same burst rules as Level.vExplosion, but on the global pool and in buffer coordinates.
   */
  public void vExplosion(int x, int y, int c) {
    int iParticlesToStart = 8;
    for (int i = 0; i < particles.length; i++) {
      if (!particles[i].bIsOn()) {
        particles[i].vInit(x, y, c);
        iParticlesToStart--;
      }
      if (iParticlesToStart == 0) {
        return;
      }
    }
    for (int i = 0; i < particles.length; i++) {
      particles[PApplet.parseInt(random(particles.length))].vInit(x, y, c);
    }
  }
  
  public void vGoToScreenAbout() {
    vAudioPlay(13);
    sScreen = screen.ABOUT;
  }
  
  public void vGoToScreenMenu() {
    vAudioStop();
    vAudioPlay(17);
    // Leaving a played level returns to the backdrop level and restarts its scroll from the left.
    if (iLevelCurrent != 0) {
      iLevelCurrent             = 0;
      fLevelIdlePosition        = 0;
      iLevelIdleTicks           = millis();
    }
    sScreen                     = screen.MENU;
  }
  
  public void vGoToScreenGame() {
    vAudioPlay(13);
    iLevelCurrent++;
    // Each call advances to the next level, so the first call after the menu loads level 1. Score
    // and lives carry over.
    for (int i = 0; i < iPlayersNumber; i++) {
      players[i].vResetForNextLevel();
    }
    // The layout loads before the reset, so enemies spawned by the new tiles also get their spawn
    // point and clocks set.
    levels[iLevelCurrent].vInitTiles(iLevelCurrent);
    levels[iLevelCurrent].vEnemiesReset();
    sScreen          = screen.GAME;
  }
  
  /**
   * The level time is frozen before stats show, so the summary and totals use the final value.
   */
  public void vGoToScreenLevelTransition() {
    vAudioPlay(14);
    levels[iLevelCurrent]
                    .vTicksLevelDurationTrigger();
    sScreen          = screen.LEVELTRANSITION;
    // Finishing level 12 shows the win screen in place of the summary.
    if (iLevelCurrent >= iNumberLevels - 1) {
      sScreen        = screen.GAMEWON;
    }
  }
  
  public void vGoToScreenGameOver() {
    vAudioPlay(12);
    sScreen = screen.GAMEOVER;
  }
  
  /**
   * Reloads the table, then sends the player to name entry if they beat row 9 by score, or tie it
   * in fewer total seconds.
   */
  public void vGoToScreenHiscoreShow() {
    vAudioPlay(15);
    screenHiscoreShow.vInit();
    int iScoreLowestHiscore = screenHiscoreShow.iGetScoreLowestHiscore();
    println("iScoreLowestHiscore is " + iScoreLowestHiscore + ", players[0].iGetScore() is " + players[0].iGetScore());
    float fScoreLowestTime = screenHiscoreShow.fGetScoreLowestTime();
    if (iScoreLowestHiscore < players[0].iGetScore() ||
               (iScoreLowestHiscore == players[0].iGetScore()
               && iGetTicksLevelDurationFinalTotal() * 0.001f < fScoreLowestTime)) {
      vGoToScreenHiscoreEnter(); 
    } else {
      sScreen = screen.HISCORESHOW;
    }
  }
  
  /**
   * vInit runs before the screen switch, so the first draw already has the insertion row and
   * starting name.
   */
  public void vGoToScreenHiscoreEnter() {
    vAudioPlay(16);
    screenHiscoreEnter.vInit();
    sScreen = screen.HISCOREENTER;
  }
  
  /**
   * All leaves start growing. When the last one is full, the leaf code switches to TRANSITIONOUT.
   */
  public void vGoToScreenTransitionIn() {
    println("vGoToScreenTransitionIn");
    for (int i = 0; i < leafs.length; i++) {
      leafs[i].vInit(false);
    }
    sScreen = screen.TRANSITIONIN;
  }
  
  public void vGoToScreenTransitionOut() {
    println("vGoToScreenTransitionOut");
    for (int i = 0; i < leafs.length; i++) {
      leafs[i].vInit(true);
    }
    // The backdrop returns to level 0 behind the opening wipe, and the level reached is kept for
    // the hiscore row.
    iLevelCurrentSavedForHighscoreEntry = iLevelCurrent;
    iLevelCurrent = 0;
    sScreen = screen.TRANSITIONOUT;
  }
  
  /**
   * Leaving a level always goes through the summary screen.
   */
  public void vLevelUp() {
    vGoToScreenLevelTransition();
  }
  
  /**
   * Single entry for keyboard and gamepad presses. Every screen but GAME compares the character
   * with fixed keys and player 0's keys.
   */
  public void vButtonPressed(char k) {
    if (sScreen == screen.TITLE) {
      if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
        vGoToScreenMenu();
      }
    } else if (sScreen == screen.MENU) {
      screenMenu.vKeyPressed(k);
    } else if (sScreen == screen.GAME) {
      for (int i = 0; i < iPlayersNumber; i++) {
        players[i].vKeyIsPressed(k); 
      }
    } else if (sScreen == screen.LEVELTRANSITION) {
      if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
        vGoToScreenGame();
      }
    } else if (sScreen == screen.GAMEOVER) {
      if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
        vGoToScreenTransitionIn();
      }
    } else if (sScreen == screen.GAMEWON) {
      if (k == ' ' || k == '\n' || k == '\r' || k == players[0].cGetKeyFire()) {
        vGoToScreenTransitionIn();
      }
    } else if (sScreen == screen.HISCORESHOW) {
      screenHiscoreShow.vKeyPressed(k);
    } else if (sScreen == screen.HISCOREENTER) {
      screenHiscoreEnter.vKeyPressed(k);
    } else if (sScreen == screen.ABOUT) {
      screenAbout.vKeyPressed(k);
    }
    
    /* level switching keys */
    if (k == '+' && iLevelCurrent + 1 < iNumberLevels) {
      // Level switching works on any screen and reloads the level. It stops at levels 0 and 12.
      iLevelCurrent++;
      println("level increased to " + iLevelCurrent);
      levels[iLevelCurrent].vInitTiles(iLevelCurrent);
      levels[iLevelCurrent].vEnemiesReset();
    }
    else if (k == '-' && iLevelCurrent > 0) {
      iLevelCurrent--;
      println("level idecreased to " + iLevelCurrent);
      levels[iLevelCurrent].vInitTiles(iLevelCurrent);
      levels[iLevelCurrent].vEnemiesReset();
    }
  }
  
  /**
   * Only play tracks held keys. Releases on other screens are ignored.
   */
  public void vButtonReleased(char k) {
    if (sScreen == screen.GAME) {
      for (int i = 0; i < iPlayersNumber; i++) {
        players[i].vKeyIsReleased(k);
      }
      return;
    }
  }
  
  public void keyPressed() {
    vButtonPressed(key);
  }
  
  public void keyReleased() {
    vButtonReleased(key);
  }
  
  /**
   * Each frame draws the current screen into pBackground, adds the global particles, polls the
   * gamepads, then scales the buffer onto the display.
   */
  public void draw() {
    if (sScreen == screen.TITLE) {
      // Title image with darkened scanlines: rows 0 and 1 of every 4 get a near-black line.
      pBackground.beginDraw();
      pBackground.image(pTitle, 0, 0);
      pBackground.stroke(  0, 220);
      for (int i = 0; i < width; i += 4) {
        pBackground.line(0, i, width, i);
        pBackground.line(0, i + 1, width, i + 1);
      }
      pBackground.endDraw();
    } else if (sScreen == screen.MENU) {
      sky.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      clouds.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      // Enemies of the backdrop level keep moving behind the menu.
      levels[iLevelCurrent].vUpdate();
      // Scroll speed 0.05 px per ms. With an 80-column level 0, it turns at 0 and at 2560 - 320 =
      // 2240.
      fLevelIdlePosition += (millis() - iLevelIdleTicks) * 0.05f * bLevelIdleDirection;
      iLevelIdleTicks = millis();
      if (fLevelIdlePosition < 0.0f) {
        fLevelIdlePosition = 0.0f;
        bLevelIdleDirection = 1;
      } else if (fLevelIdlePosition >= levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth) {
        fLevelIdlePosition = levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth;
        bLevelIdleDirection = -1;
      }
      // Draws levels[0] directly, while the update above uses iLevelCurrent, which is 0 on these
      // screens after vGoToScreenMenu.
      levels[0].vDisplay(PApplet.parseInt(fLevelIdlePosition));
      screenMenu.vDisplay();

      pBackground.beginDraw();
      pBackground.fill(0, 60);
      fonty.output(pBackground, "gamestudio.example 2022", 8, 237);
      pBackground.endDraw();
    } else if (sScreen == screen.GAME) {
      // Play: the background layers and the level scroll with player 0, whose x sits at the view
      // centre.
      sky.vDisplay(players[0].iGetPosX());
      clouds.vDisplay(players[0].iGetPosX());
      levels[iLevelCurrent].vUpdate();
      levels[iLevelCurrent].vDisplay(players[0].iGetPosX() - iScreenWidthHalf);
      // Players update after the level, so enemy moves this frame are already in place when
      // contacts are tested.
      for (int i = 0; i < players.length; i++) {
        players[i].vUpdate();
        players[i].vDisplay(players[0].iGetPosX());
      }
    } else if (sScreen == screen.LEVELTRANSITION) {
      sky.vDisplay(players[0].iGetPosX());
      clouds.vDisplay(players[0].iGetPosX());
      // The finished level keeps running behind the summary text.
      levels[iLevelCurrent].vUpdate();
      levels[iLevelCurrent].vDisplay(players[0].iGetPosX() - iScreenWidthHalf);
      int iDistanceLeft = 90;
      pBackground.beginDraw();
      pBackground.fill(0);
      pBackground.endDraw();
      fonty.output(pBackground, "Level " + iLevelCurrent + ": Good job!", iDistanceLeft, 80);
      fonty.output(pBackground, "Rods collected " + sPadWithBlanks(levels[iLevelCurrent].iGetRodsCollected(), 5) + "/" +
                                levels[iLevelCurrent].iGetRodsPerLevel(), iDistanceLeft, 100);
      fonty.output(pBackground, "Points         " + sPadWithBlanks(players[0].iGetScore(), 5), iDistanceLeft, 120);
      fonty.output(pBackground, "Enemies killed " + sPadWithBlanks(levels[iLevelCurrent].iGetEnemiesKilled(), 5), iDistanceLeft, 140);
      fonty.output(pBackground, "Seconds        " + sPadWithBlanks(levels[iLevelCurrent]
                                                                      .iGetTicksLevelDurationFinal()
                                                                          * 0.001f, 5), iDistanceLeft, 160);
      fonty.alignCenter();
      fonty.output(pBackground, "\nPress fire to continue", iScreenWidthHalf, 200);
      fonty.alignLeft();
    } else if (sScreen == screen.GAMEOVER) {
      sky.vDisplay(players[0].iGetPosX());
      clouds.vDisplay(players[0].iGetPosX());
      levels[iLevelCurrent].vUpdate();
      levels[iLevelCurrent].vDisplay(players[0].iGetPosX() - iScreenWidthHalf);
      int iDistanceLeft = 90;
      pBackground.beginDraw();
      pBackground.fill(0);
      pBackground.endDraw();
      // Shows the level reached out of 12.
      fonty.output(pBackground, "Level " + iLevelCurrent + " of " + (iNumberLevels - 1) + ": Game over", iDistanceLeft, 80);
      // Totals count earlier levels as fully collected plus the rods from the current one.
      fonty.output(pBackground, "Total rods     " + sPadWithBlanks(iGetRodsAllLevels(iLevelCurrent - 1)
                                                                              + levels[iLevelCurrent].iGetRodsCollected(), 5) + "/" +
                                                                              (iLevelCurrent * levels[iLevelCurrent].iGetRodsPerLevel()), iDistanceLeft, 100);
      fonty.output(pBackground, "Total points   " + sPadWithBlanks(players[0].iGetScore(), 5), iDistanceLeft, 120);
      fonty.output(pBackground, "Enemies killed " + sPadWithBlanks(iGetEnemiesKilledTotal(), 5), iDistanceLeft, 140);
      fonty.output(pBackground, "Total seconds  " + sPadWithBlanks(iGetTicksLevelDurationFinalTotal() * 0.001f, 5), iDistanceLeft, 160);
      fonty.alignCenter();
      fonty.output(pBackground, "Press fire to continue", iScreenWidthHalf, 200);
      fonty.alignLeft();
    } else if (sScreen == screen.GAMEWON) {
      sky.vDisplay(players[0].iGetPosX());
      clouds.vDisplay(players[0].iGetPosX());
      levels[iLevelCurrent].vUpdate();
      levels[iLevelCurrent].vDisplay(players[0].iGetPosX() - iScreenWidthHalf);
      int iDistanceLeft = 90;
      pBackground.beginDraw();
      pBackground.fill(0);
      pBackground.endDraw();
      fonty.output(pBackground, "Level " + iLevelCurrent + " of " + (iNumberLevels - 1) + ": You beat the game!", iDistanceLeft, 80);
      fonty.output(pBackground, "Total rods     " + sPadWithBlanks(iGetRodsAllLevels(iLevelCurrent - 1)
                                                                              + levels[iLevelCurrent].iGetRodsCollected(), 5) + "/" +
                                                                              (iLevelCurrent * levels[iLevelCurrent].iGetRodsPerLevel()), iDistanceLeft, 100);
      fonty.output(pBackground, "Total points   " + sPadWithBlanks(players[0].iGetScore(), 5), iDistanceLeft, 120);
      fonty.output(pBackground, "Enemies killed " + sPadWithBlanks(iGetEnemiesKilledTotal(), 5), iDistanceLeft, 140);
      fonty.output(pBackground, "Total seconds  " + sPadWithBlanks(iGetTicksLevelDurationFinalTotal() * 0.001f, 5), iDistanceLeft, 160); 
      fonty.alignCenter();
      fonty.output(pBackground, "Press fire to continue", iScreenWidthHalf, 200);
      fonty.alignLeft();
    } else if (sScreen == screen.HISCORESHOW) {
      // Hiscore table, hiscore entry, about and the closing wipe all use the same backdrop scroll
      // as the menu.
      sky.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      clouds.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      levels[iLevelCurrent].vUpdate();
      fLevelIdlePosition += (millis() - iLevelIdleTicks) * 0.05f * bLevelIdleDirection;
      iLevelIdleTicks = millis();
      if (fLevelIdlePosition < 0.0f) {
        fLevelIdlePosition = 0.0f;
        bLevelIdleDirection = 1;
      } else if (fLevelIdlePosition >= levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth) {
        fLevelIdlePosition = levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth;
        bLevelIdleDirection = -1;
      }
      levels[0].vDisplay(PApplet.parseInt(fLevelIdlePosition));
      screenHiscoreShow.vDisplay();
    } else if (sScreen == screen.HISCOREENTER) {
      sky.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      clouds.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      levels[iLevelCurrent].vUpdate();
      fLevelIdlePosition += (millis() - iLevelIdleTicks) * 0.05f * bLevelIdleDirection;
      iLevelIdleTicks = millis();
      if (fLevelIdlePosition < 0.0f) {
        fLevelIdlePosition = 0.0f;
        bLevelIdleDirection = 1;
      } else if (fLevelIdlePosition >= levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth) {
        fLevelIdlePosition = levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth;
        bLevelIdleDirection = -1;
      }
      levels[0].vDisplay(PApplet.parseInt(fLevelIdlePosition));
      screenHiscoreEnter.vDisplay();
    } else if (sScreen == screen.ABOUT) {
      sky.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      clouds.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      levels[iLevelCurrent].vUpdate();
      fLevelIdlePosition += (millis() - iLevelIdleTicks) * 0.05f * bLevelIdleDirection;
      iLevelIdleTicks = millis();
      if (fLevelIdlePosition < 0.0f) {
        fLevelIdlePosition = 0.0f;
        bLevelIdleDirection = 1;
      } else if (fLevelIdlePosition >= levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth) {
        fLevelIdlePosition = levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth;
        bLevelIdleDirection = -1;
      }
      levels[0].vDisplay(PApplet.parseInt(fLevelIdlePosition));
      screenAbout.vDisplay();
    } else if (sScreen == screen.TRANSITIONIN) {
      // The growing wipe covers the last game view, still centred on player 0.
      sky.vDisplay(players[0].iGetPosX());
      clouds.vDisplay(players[0].iGetPosX());
      levels[iLevelCurrent].vUpdate();
      levels[iLevelCurrent].vDisplay(players[0].iGetPosX() - iScreenWidthHalf);
      for (int i = 0; i < leafs.length; i++) {
        leafs[i].vUpdate();
      }
      for (int i = 0; i < leafs.length; i++) {
        leafs[i].vDisplay();
      }
    } else if (sScreen == screen.TRANSITIONOUT) {
      sky.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      clouds.vDisplay(PApplet.parseInt(fLevelIdlePosition));
      levels[iLevelCurrent].vUpdate();
      fLevelIdlePosition += (millis() - iLevelIdleTicks) * 0.05f * bLevelIdleDirection;
      iLevelIdleTicks = millis();
      if (fLevelIdlePosition < 0.0f) {
        fLevelIdlePosition = 0.0f;
        bLevelIdleDirection = 1;
      } else if (fLevelIdlePosition >= levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth) {
        fLevelIdlePosition = levels[0].iTileNumberHorizontal * iTileSize - iScreenWidth;
        bLevelIdleDirection = -1;
      }
      levels[0].vDisplay(PApplet.parseInt(fLevelIdlePosition));
      // A light wash behind the opening leaves, over the backdrop.
      pBackground.beginDraw();
      pBackground.noStroke();
      pBackground.fill(0, 40);
      pBackground.rect(0, 0, iScreenWidth, iScreenHeight);
      pBackground.endDraw();
      for (int i = 0; i < leafs.length; i++) {
        leafs[i].vUpdate();
      }
      for (int i = 0; i < leafs.length; i++) {
        leafs[i].vDisplay();
      }
    }
    
    // Global particles go on top of every screen and use offset 0, so they stay in buffer
    // coordinates.
    for (int i = 0; i < particles.length; i++) {
      particles[i].vUpdate();
    }
    for (int i = 0; i < particles.length; i++) {
      particles[i].vDisplay(0);
    }
    
    // Gamepad polling runs only when setup found a device. Both pads drive player 0.
    if (gamepad) {
      // Buttons 0..2 act as one input: jump during play, fire everywhere else.
      if ((joystick0.getButton(0).pressed() ||
           joystick0.getButton(1).pressed() ||
           joystick0.getButton(2).pressed()
                                         ) && !bJoystick0Controls[0]) {
        bJoystick0Controls[0] = true;
        if (sScreen == screen.GAME) {
          vButtonPressed(players[0].cGetKeyUp());
        } else {
          vButtonPressed(players[0].cGetKeyFire());  
        }
      }
      // Axis values of exactly -1 or 1 count as pushed. Up and down share one else-if, so at most
      // one of them is sent per frame.
      if  (joystick0.getSlider(1).getValue() == -1 && !bJoystick0Controls[1]) {
        bJoystick0Controls[1] = true;
        vButtonPressed(players[0].cGetKeyUp());
      } else if (joystick0.getSlider(1).getValue() ==  1 && !bJoystick0Controls[2]) {
        bJoystick0Controls[2] = true;
        vButtonPressed(players[0].cGetKeyDown());
      }
      if  (joystick0.getSlider(0).getValue() == -1 && !bJoystick0Controls[3]) {
        bJoystick0Controls[3] = true;
        vButtonPressed(players[0].cGetKeyLeft());
      } else if (joystick0.getSlider(0).getValue() ==  1 && !bJoystick0Controls[4]) {
        bJoystick0Controls[4] = true;
        vButtonPressed(players[0].cGetKeyRight());
      }
      // The second pad, when present, sends the same characters with its own held flags.
      if (joystick1 != null) {
        if ((joystick1.getButton(0).pressed() ||
             joystick1.getButton(1).pressed() ||
             joystick1.getButton(2).pressed()
                                           ) && !bJoystick1Controls[0]) {
          bJoystick1Controls[0] = true;
          if (sScreen == screen.GAME) {
            vButtonPressed(players[0].cGetKeyUp());
          } else {
            vButtonPressed(players[0].cGetKeyFire());
          }
        }
        if  (joystick1.getSlider(1).getValue() == -1 && !bJoystick1Controls[1]) {
          bJoystick1Controls[1] = true;
          vButtonPressed(players[0].cGetKeyUp());
        } else if (joystick1.getSlider(1).getValue() ==  1 && !bJoystick1Controls[2]) {
          bJoystick1Controls[2] = true;
          vButtonPressed(players[0].cGetKeyDown());
        }
        if  (joystick1.getSlider(0).getValue() == -1 && !bJoystick1Controls[3]) {
          bJoystick1Controls[3] = true;
          vButtonPressed(players[0].cGetKeyLeft());
        } else if (joystick1.getSlider(0).getValue() ==  1 && !bJoystick1Controls[4]) {
          bJoystick1Controls[4] = true;
          vButtonPressed(players[0].cGetKeyRight());
        }
      }
      // Release runs when all three buttons are up. It sends the release that matches the current
      // screen.
      if  ((!joystick0.getButton(0).pressed()
           && !joystick0.getButton(1).pressed()
           && !joystick0.getButton(2).pressed()
                                             ) && bJoystick0Controls[0]) {
        bJoystick0Controls[0] = false;
        if (sScreen == screen.GAME) {
          vButtonReleased(players[0].cGetKeyUp());
        } else {
          vButtonReleased(players[0].cGetKeyFire());
        }
      }
      // An axis leaving -1 or 1 clears its flag and sends the matching key release.
      if  (joystick0.getSlider(1).getValue() != -1 && bJoystick0Controls[1]) {
        bJoystick0Controls[1] = false;
        vButtonReleased(players[0].cGetKeyUp());
      } else if (joystick0.getSlider(1).getValue() !=  1 && bJoystick0Controls[2]) {
        bJoystick0Controls[2] = false;
        vButtonReleased(players[0].cGetKeyDown());
      }
      if  (joystick0.getSlider(0).getValue() != -1 && bJoystick0Controls[3]) {
        bJoystick0Controls[3] = false;
        vButtonReleased(players[0].cGetKeyLeft());
      } else if (joystick0.getSlider(0).getValue() !=  1 && bJoystick0Controls[4]) {
        bJoystick0Controls[4] = false;
        vButtonReleased(players[0].cGetKeyRight());
      }
      if (joystick1 != null) {
        if  ((!joystick1.getButton(0).pressed()
             && !joystick1.getButton(1).pressed()
             && !joystick1.getButton(2).pressed()
                                               ) && bJoystick1Controls[0]) {
          bJoystick1Controls[0] = false;
          if (sScreen == screen.GAME) {
            vButtonReleased(players[0].cGetKeyUp());
          } else {
            vButtonReleased(players[0].cGetKeyFire());
          }
        }
        if  (joystick1.getSlider(1).getValue() != -1 && bJoystick1Controls[1]) {
          bJoystick1Controls[1] = false;
          vButtonReleased(players[0].cGetKeyUp());
        } else if (joystick1.getSlider(1).getValue() !=  1 && bJoystick1Controls[2]) {
          bJoystick1Controls[2] = false;
          vButtonReleased(players[0].cGetKeyDown());
        }
        if  (joystick1.getSlider(0).getValue() != -1 && bJoystick1Controls[3]) {
          bJoystick1Controls[3] = false;
          vButtonReleased(players[0].cGetKeyLeft());
        } else if (joystick1.getSlider(0).getValue() !=  1 && bJoystick1Controls[4]) {
          bJoystick1Controls[4] = false;
          vButtonReleased(players[0].cGetKeyRight());
        }
      }
    }
    
    // Scales the 320x256 buffer by fFactor into the centred area worked out in setup.
    image(pBackground, iOffsetX, iOffsetY,         // paste prepared buffer to screen
                 iResLowX * fFactor,
                 iResLowY * fFactor);
  }
  
  /**
   * Closes the audio library before the sketch stops.
   */
  @Override
  public void stop() {
    minim.stop();
    super.stop();
  }
  
  public void settings() {
    // Full screen, with smoothing off so the scaled-up pixels stay sharp.
    fullScreen();
    noSmooth();
  }

  /**
   * Starts the sketch by its class name and passes on any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "jozsefatomick" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
