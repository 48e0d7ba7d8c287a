/*
 * Type-tagged game object whose behaviour is chosen by an integer type code: setType resets the
 * object and allocates the per-type params (short) and state (int) arrays, and readState, onStart,
 * onEnd, the per-tick render, draw, applyDamage and the init helpers all switch on type and share
 * those arrays. Types 5, 6 and 105 are handled by casting this to Unit, Unit2 and TimedPopup, so
 * an object given one of those types must be an instance of that class. Entities live in
 * World.entities; findTarget treats slots 0–63 as Unit and 64–159 as Unit2, and so do several area
 * effects. Other entities are referenced either by slot id or by the generation/id value from
 * getPackedPosition. Each effect type moves through its own phase counter in render, advances
 * shared sprite animations through advanceFrame, and ends by calling World.removeEntity.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;
import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class GameEntity implements LayoutConstants {
  /**
   * Shared by all entities and advanced only through nextSerial, which keeps it within 12 bits.
   */
  public static short idCounter = 0;

  /**
   * One shared text buffer for every entity's speech bubble. drawSpeechBubble refills it before it
   * draws, so the contents are only valid during that call.
   */
  private static SdkString messageBuffer;

  /**
   * Pre-increments and masks to 12 bits, so the first call returns 1 and 4095 wraps to 0.
   */
  public static short nextSerial() {
    return idCounter = (short) (idCounter + 1 & 0xFFF);
  }

  /**
   * Line-break table that GameUtils.wrapText fills and returns. It is reassigned with the result
   * and passed straight back to drawWrappedText, first element included.
   */
  static short[] shadeTable = new short[128];
  
  /**
   * High half of getPackedPosition. drawCapturePoint compares it against the selected entity to
   * detect a stale selection.
   */
  short generation;
  /**
   * Low half of getPackedPosition. Trails and other children are stored in params by this id and
   * looked up again with World.getEntity.
   */
  short id;
  /**
   * Dispatch key for every switch in this class. A value of -1 after reset means no type, and
   * restart then does nothing.
   */
  int type;
  int serial;
  /**
   * Bit flags as read here: 0x7 is the draw transform, 0x8 skips render, 0x10 skips draw, 0x20
   * marks that the animation reached its end, 0x80 lets default types animate, 0x200 removes a
   * type 2/16 effect once its animation finishes, 0x800 holds the last frame, 0x2000 draws without
   * the view margin, and 0x8000 ignores damage and targeting.
   */
  int _flags;
  int posX;
  int posY;
  /**
   * Octant from 0 to 7, as produced by directionFromDelta and stepped by turnToward.
   */
  byte direction;
  int kind;
  /**
   * Per-type step counter. setType sets it to -1, and blasts, slashes and banners run their own
   * state machines on it.
   */
  int phase;
  int timer;
  int spawnTimer;
  int score;
  /**
   * Per-type scratch storage allocated by setType. It is null for types that allocate none, so
   * each init and update method relies on setType having run first with the matching type.
   */
  short[] params;
  /**
   * Per-type int storage allocated by setType. Meteor, bomb, freeze, shock and nuke effects keep
   * their phase in state[0].
   */
  int[] state;
  /**
   * Extra vertical offset subtracted from the speech bubble's y position.
   */
  int pad;
  int messageId;
  int spriteIndex;
  int animIndex;
  /**
   * Frame within animIndex. Trails also use this field as scratch while stepping their points.
   */
  int frameIndex;
  /**
   * Ticks left on the current frame, loaded from the sprite's mask value. A value of 0 means the
   * animation is static, so advanceFrame does nothing and isFinished reports true.
   */
  int frameTimer;

  /**
   * Starts with type 0, unlike reset's -1. Calling setType(0) on a fresh object therefore skips
   * the reset-and-allocate block.
   */
  public GameEntity(int id) {
    this.id = (short) id;

    this.type = 0;
    this.serial = 0;
    this._flags = 0;
    this.posX = 0;
    this.posY = 0;
    this.kind = 0;
    this.timer = 0;
    this.score = 0;
    this.state = null;
    this.params = null;
    this.spriteIndex = 0;
    this.animIndex = 0;
    this.frameIndex = 0;
    this.frameTimer = 0;
    this.direction = 0;
    this.pad = 0;
    this.messageId = 0;
  }

  /**
   * Clears everything except id, generation, phase and spawnTimer, and marks the object untyped
   * with -1. setType calls this before allocating the new type's arrays.
   */
  public void reset() {
    this.type = -1;
    this.serial = 0;
    this._flags = 0;
    this.posX = 0;
    this.posY = 0;
    this.kind = 0;
    this.timer = 0;
    this.score = 0;
    this.state = null;
    this.params = null;
    this.spriteIndex = 0;
    this.animIndex = 0;
    this.frameIndex = 0;
    this.frameTimer = 0;
    this.direction = 0;
    this.pad = 0;
    this.messageId = 0;
  }

  /**
   * Reset and array allocation happen only when the type actually changes. Calling this again with
   * the same type keeps the existing params and state, but phase, spriteIndex and flags are still
   * cleared. For example, type 13 gets params of 7 with params[5] = 2 and a state of 2.
   */
  public void setType(int newType) {
    if (this.type != newType) {
      reset();
      switch (newType) {
        case 0: break;
        case 1: break;
        case 2:
        case 16:
          // Types 2 and 16 keep their start frame in state[0] and a delay countdown in state[1];
          // updateCooldown reads the countdown and drawDelayed tests it.
          this.state = new int[2];
          this.state[0] = -1;
          this.state[1] = 0;
          break;
        case 3: break;
        case 4: break;
        case 5: break;
        case 6: break;
        case 7: break;
        case 8: break;
        case 103:
          this.params = new short[16];
          break;
        case 105:
          this.params = new short[5];
          break;
        case 106:
          this.state = new int[6];
          break;
        case 14: break;
        case 9: break;
        case 109:
          this.params = new short[8];
          break;
        case 110: break;
        case 102: break;
        case 111:
          this.params = new short[16];
          break;
        case 112: break;
        case 113:
          this.params = new short[6];
          break;
        case 114: break;
        case 115: break;
        case 116: break;
        case 117: break;
        case 104: break;
        case 107: break;
        case 108: break;
        case 118:
          this.params = new short[3];
          break;
        case 119:
          this.state = new int[6];
          break;
        case 120:
          this.state = new int[6];
          break;
        case 121:
          this.state = new int[2];
          break;
        case 122:
          this.params = new short[2];
          break;
        case 123: break;
        case 124: break;
        case 125:
          this.params = new short[1];
          break;
        case 126:
          this.state = new int[6];
          break;
        case 127:
          this.state = new int[2];
          break;
        // Type 13 params as used below: [0] mode 0–3, [1] owning team, [2] maximum health, [3]
        // health, [4] selection flag, [5] team currently capturing (2 when none), [6]
        // animation-started flag.
        case 13:
          this.params = new short[7];
          this.state = new int[2];
          this.params[4] = 0;
          this.params[5] = 2;
          break;
      } 
    }
    this.type = newType;
    this.phase = -1;
    this.spriteIndex = -1;
    this._flags = 0;
  }
  
  /**
   * Re-arms an already typed object: it clears serial and runs the reset hook of the Unit, Unit2
   * or TimedPopup subtype. Every other type only loses its serial.
   */
  public void restart() {
    if (this.type == -1)
      return; 
    this.serial = 0;
    switch (this.type) {
      case 0: break;
      case 1: break;
      case 2: break;
      case 3: break;
      case 4: break;
      case 5:
        ((Unit)this).resetFlags();
        break;
      case 6:
        ((Unit2)this).unregister();
        break;
      case 7: break;
      case 8: break;
      case 103: break;
      case 105:
        ((TimedPopup)this).reset2();
        break;
      case 106: break;
      case 14: break;
      case 9: break;
      case 109: break;
      case 110: break;
      case 102: break;
      case 111: break;
      case 112: break;
      case 113: break;
      case 114: break;
      case 115: break;
      case 116: break;
      case 117: break;
      case 104: break;
      case 107: break;
      case 108: break;
      case 118: break;
      case 119: break;
      case 120: break;
      case 121: break;
      case 122: break;
      case 123: break;
      case 124: break;
      case 125: break;
      case 126: break;
      case 127: break;
      case 16: break;
      case 13:
        break;
    } 
  }
  
  /**
   * Reads serial, x and y as shorts, then the type's own fields; the read order must match the
   * resource layout. The flag byte is ORed into _flags, which setType has just cleared. Type 13
   * needs params allocated, so setType(13) must come first.
   */
  public void readState(ResourceStream in) throws IOException {
    this.serial = in.readShort();
    // Java evaluates arguments left to right, so x is read before y. Going through setPosition
    // lets type 5 objects update their Grid zones.
    setPosition(in.readShort(), in.readShort());
    switch (this.type) {
      case 0:
      case 1:
        this.spriteIndex = in.read();
        this.animIndex = in.read();
        this._flags |= in.read();
        this.kind = in.read();
        if (this.type == 1)
          this.frameIndex = in.read(); 
        break;
      case 2:
      case 16:
        this.spriteIndex = in.read();
        this.animIndex = in.read();
        this._flags |= in.read();
        this.kind = in.read();
        break;
      case 3: break;
      case 4: break;
      case 5:
        ((Unit)this).load(in);
        break;
      case 6:
        ((Unit2)this).readState2(in);
        break;
      case 7:
        this.phase = in.read();
        break;
      case 13:
        // Mode and owner bytes are sign-extended through the byte cast.
        this.params[0] = (short)(byte)in.read();
        this.params[1] = (short)(byte)in.read();
        // The loaded health becomes both the maximum (params[2]) and the current value
        // (params[3]).
        this.params[2] = this.params[3] = (short)(in.readShort() & 0xFFFF);
        break;
    } 
  }

  /**
   * Per-type setup after loading. For type 13, initCapturePoint depends on the mode and owner that
   * readState stored in params.
   */
  public void onStart() {
    switch (this.type) {
      case 0: break;
      case 1: break;
      case 2: break;
      case 3: break;
      case 4: break;
      case 5:
        ((Unit)this).spawn();
        break;
      case 6:
        ((Unit2)this).setupFromStats();
        break;
      case 7:
        // Blasts get fixed kind 3 and sprite 12 regardless of what was loaded.
        this.kind = 3;
        this.spriteIndex = 12;
        break;
      case 8: break;
      case 13:
        initCapturePoint();
        break;
    } 
  }

  /**
   * Second setup hook. initEffect also calls it, and for types 2 and 16 that call does nothing.
   * Type 13 registers its counts here.
   */
  public void onEnd() {
    switch (this.type) {
      case 0: break;
      case 1: break;
      case 2: break;
      case 3: break;
      case 4: break;
      case 5:
        ((Unit)this).activate();
        break;
      case 6:
        ((Unit2)this).spawn();
        break;
      case 7: break;
      case 8: break;
      case 9: break;
      case 13:
        registerCapturePoint();
        break;
      case 14: break;
    } 
  }
  
  /**
   * Per-tick update despite its name. Setting flag 0x8 freezes the object entirely, and each type
   * hands off to its own update routine.
   */
  public void render() {
    if ((this._flags & 0x8) != 0)
      return; 
    switch (this.type) {
      case 2:
      case 16:
        updateCooldown();
        break;
      case 5:
        ((Unit)this).update();
        break;
      case 6:
        ((Unit2)this).update2();
        break;
      case 7:
        updateBlast();
        break;
      case 13:
        updateCapturePoint();
        break;
      case 103:
        updateProjectile();
        break;
      case 105:
        ((TimedPopup)this).tick();
        break;
      case 106:
        updateBomb();
        break;
      case 107:
      case 117:
        break;
      case 109:
        updateTimer();
        break;
      case 111:
        updateAirstrike();
        break;
      case 113:
        updateLightning();
        break;
      case 118:
        updateFuse();
        break;
      case 119:
        updateNuke();
        break;
      case 120:
        updateFreeze();
        break;
      case 121:
        updateMarker();
        break;
      case 122:
        updateMine();
        break;
      case 123:
        advanceFrame();
        break;
      case 124:
        updateBanner();
        break;
      case 125:
        updateSlash();
        break;
      case 126:
        updateShock();
        break;
      case 127:
        updateStun();
        break;
      default:
        // Only types not listed above animate, and only when flag 0x80 is set and a sprite is
        // assigned.
        if ((this._flags & 0x80) != 0 && this.spriteIndex >= 0)
          advanceFrame(); 
        break;
    } 
  }
  
  /**
   * Flag 0x10 hides the object. Units and structures under fog become visible once they are on
   * team 0 or at least 40% of their frame-0 bounds is revealed. That visibility is latched here
   * and never cleared in this class.
   */
  public void draw(SdkGraphics g) {
    if ((this._flags & 0x10) != 0)
      return; 
    switch (this.type) {
      case 0:
        drawFrameOnly(g);
        break;
      case 1:
        // Sprite objects are shared, so the palette is set from frameIndex only for this draw and
        // put back to 0 afterwards.
        SpriteLoader.sprites[this.spriteIndex].setPalette(this.frameIndex);
        drawFrameOnly(g);
        SpriteLoader.sprites[this.spriteIndex].setPalette(0);
        break;
      case 2:
      case 16:
        drawDelayed(g);
        break;
      case 5:
        if (GameApp.fogEnabled) {
          Unit unit = (Unit)this;
          if (!unit.visible && (unit.team == 0 || World.getRevealedPercent(getBounds()) >= 40))
            unit.visible = true; 
          if (unit.visible)
            unit.draw2(g); 
          break;
        } 
        ((Unit)this).draw2(g);
        break;
      case 6:
        if (GameApp.fogEnabled) {
          Unit2 unit2 = (Unit2)this;
          if (!unit2.active && (unit2.team == 0 || World.getRevealedPercent(getBounds()) >= 40))
            unit2.active = true; 
          if (((Unit2)this).active)
            ((Unit2)this).draw3(g); 
          break;
        } 
        ((Unit2)this).draw3(g);
        break;
      case 7:
        drawBlast(g);
        break;
      case 13:
        drawCapturePoint(g);
        break;
      case 14:
        drawStatic(g);
        break;
      case 103:
        drawProjectile(g);
        break;
      case 105:
        ((TimedPopup)this).render(g);
        break;
      case 106:
        drawBomb(g);
        break;
      case 107:
      case 117:
        break;
      case 109:
        drawBeam(g);
        break;
      case 111:
        drawAirstrike(g);
        break;
      case 113:
        drawLightning(g);
        break;
      case 118:
        drawTextPopup(g);
        break;
      case 119:
        drawNuke(g);
        break;
      case 120:
        drawFreeze(g);
        break;
      case 121:
        drawMarker(g);
        break;
      case 122:
        drawMine(g);
        break;
      case 123:
        drawSprite(g);
        break;
      case 124:
        drawBanner(g);
        break;
      case 125:
        drawSlash(g);
        break;
      case 126:
        drawShock(g);
        break;
      case 127:
        drawStun(g);
        break;
      default:
        drawSprite(g);
        break;
    } 
  }

  /**
   * Builds the bubble text into messageBuffer, then draws it wrapped to 120 px. It returns early
   * whenever no message applies. The anchor is the player position from PlayerController, not this
   * entity's position.
   */
  public void drawSpeechBubble(SdkGraphics g) {
    int width = 120;
    switch (this.type) {
      case 5: {
        Unit unit = (Unit)this;
        int upgrade = World.getUnitStat(unit.type2, 30);
        // Because shift binds tighter than &, this tests bit number upgrade of World.hintMask. The
        // hint shows only for the tutorial, on a team 0 unit with zero cooldown and a positive
        // upgrade stat.
        if (GameApp.tutorialEnabled && unit.team == 0 && unit.cooldown == 0 && upgrade > 0 && ((1 << upgrade & World.hintMask) != 0)) {
          messageId = 118;
          messageBuffer = GameUtils.getString(messageId, messageBuffer);
          SdkString mutableText = GameUtils.getString(Unit.getAbilityTextId(upgrade), new SdkString(""));
          messageBuffer = messageBuffer.append(mutableText);
          break;
        } 
        // Without a hint, a unit needs 28 or more idle ticks, and only team 1 units show their
        // per-type message, id 31 + type2.
        if (unit.idleTicks < 28)
          return; 
        getCurrentFrameBounds();
        if (unit.team == 1) {
          messageId = 31 + unit.type2;
          messageBuffer = GameUtils.getString(messageId, messageBuffer);
          break;
        } 
        return;
      }
      case 13:
        // Capture points in mode 0 or 3 show a fixed message; every other mode draws nothing.
        if (this.params[0] == 0) {
          getCurrentFrameBounds();
          messageId = 882;
          messageBuffer = GameUtils.getString(messageId, messageBuffer);
          break;
        } 
        if (this.params[0] == 3) {
          getCurrentFrameBounds();
          messageId = 883;
          messageBuffer = GameUtils.getString(messageId, messageBuffer);
          break;
        } 
        return;
      default:
        return;
    } 
    int screenX = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
    int screenY = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
    int textX;
    // Keeps the 120 px bubble on screen by clamping its centre. For example, with screenWidth 240
    // and screenX 200, 200 > 180, so textX becomes 240 - 60 - 2 = 178; with screenX 20, textX
    // becomes 62.
    if (screenX < width >> 1) {
      textX = (width >> 1) + 2;
    } else if (screenX > GameApp.screenWidth - (width >> 1)) {
      textX = GameApp.screenWidth - (width >> 1) - 2;
    } else {
      textX = screenX;
    } 
    int textY = screenY - this.pad - 30;
    GameUtils.setFont(GameApp.fonts[0]);
    shadeTable = GameUtils.wrapText(messageBuffer, shadeTable, width, (short)124);
    GameUtils.drawWrappedText(messageBuffer, shadeTable, 1, shadeTable[0], textX, textY, 1);
  }

  /**
   * Restarts animation anim at frame 0 and loads that frame's duration. It also clears the
   * reached-end bit 0x20. spriteIndex must already index a loaded sprite.
   */
  public void setAnimation(int anim) {
    this.animIndex = anim;
    this.frameIndex = 0;
    this.frameTimer = SpriteLoader.sprites[this.spriteIndex].getMaskValue(this.animIndex, this.frameIndex);
    this._flags &= 0xFFFFFFDF;
  }
  
  /**
   * Returns at once for static frames, or when both hold (0x800) and reached-end (0x20) are set,
   * since 0x820 is 2080. Otherwise it clears 0x20, counts down, and steps the frame. For a looping
   * animation, 0x20 is therefore true only on the tick the wrap happens.
   */
  public void advanceFrame() {
    if (this.frameTimer == 0 || (this._flags & 0x820) == 2080)
      return; 
    this._flags &= 0xFFFFFFDF;
    this.frameTimer--;
    if (this.frameTimer <= 0) {
      Sprite s = SpriteLoader.sprites[this.spriteIndex];
      this.frameIndex++;
      // Running past the last frame either stays on it (hold) or wraps to 0, and in both cases
      // marks reached-end. For example, with 3 frames, frame 2 expiring gives index 3, which
      // becomes 2 with hold and 0 without.
      if (this.frameIndex >= s.getFrameCount(this.animIndex)) {
        if ((this._flags & 0x800) != 0) {
          this.frameIndex--;
        } else {
          this.frameIndex = 0;
        } 
        this._flags |= 0x20;
      } 
      this.frameTimer = s.getMaskValue(this.animIndex, this.frameIndex);
    } 
  }
  
  /**
   * True for a static frame or one that just completed. updateSlash, updateStun, updateNuke and
   * the other effect updates use this to decide removal.
   */
  public boolean isFinished() {
    return (this.frameTimer == 0 || (this._flags & 0x20) != 0);
  }

  /**
   * Converts world to screen by subtracting the scroll and, unless 0x2000 is set, adding the view
   * margin. The low three flag bits select the transform.
   */
  public void drawSprite(SdkGraphics g) {
    if (this.spriteIndex < 0)
      return; 
    int drawX = this.posX - GameController.scrollX;
    int drawY = this.posY - GameController.scrollY;
    if ((this._flags & 0x2000) == 0) {
      drawX += GameApp.viewMarginX;
      drawY += GameApp.viewMarginY;
    } 
    Sprite sprite = SpriteLoader.sprites[this.spriteIndex];
    if (this.type == 103) {
      // Projectiles from sources 1, 6 and 9 are drawn raised by their current height in
      // params[13].
      if (this.params[2] == 1 || this.params[2] == 6 || this.params[2] == 9) {
        sprite.drawCell(this.animIndex, this.frameIndex, drawX, drawY - this.params[13], this._flags & 0x7);
      } else {
        sprite.drawCell(this.animIndex, this.frameIndex, drawX, drawY, this._flags & 0x7);
      } 
    } else {
      sprite.drawCell(this.animIndex, this.frameIndex, drawX, drawY, this._flags & 0x7);
    } 
  }

  /**
   * Renders the current frame into the shared Sprite.bounds buffer and returns that same array, so
   * the next render overwrites it. With dry set, a type 13 object in mode 0 gets 55 added to
   * element 1 of the shared array.
   */
  public int[] getFrameBounds(boolean dry) {
    Sprite s = SpriteLoader.sprites[this.spriteIndex];
    s.renderToBuffer(s.getIndexValue(this.animIndex, this.frameIndex), this.posX, this.posY, 0);
    int[] bnds = Sprite.bounds;
    if (this.type == 13 && dry && this.params[0] == 0) {
      bnds[1] = bnds[1] + 55; 
      return bnds;
    } 
    return Sprite.bounds;
  }

  public int[] getCurrentFrameBounds() {
    return getFrameBounds(false);
  }

  /**
   * Uses frame 0 of the current animation so the fog reveal test does not change as the animation
   * plays. The result is the shared Sprite.bounds array.
   */
  public int[] getBounds() {
    Sprite s = SpriteLoader.sprites[this.spriteIndex];
    s.renderToBuffer(s.getIndexValue(this.animIndex, 0), this.posX, this.posY, 0);
    return Sprite.bounds;
  }
  
  /**
   * Units and structures report their own health, blasts report 1, capture points report
   * params[3], and every other type, -1 included, reports 0.
   */
  public int getHealth() {
    switch (this.type) {
      case 0:
        return 0;
      case 1:
        return 0;
      case 2:
        return 0;
      case 3:
        return 0;
      case 4:
        return 0;
      case 5:
        return ((Unit)this).health;
      case 6:
        return ((Unit2)this).health;
      case 7:
        return 1;
      case 8:
        return 0;
      case 103:
        return 0;
      case 105:
        return 0;
      case 106:
        return 0;
      case 14:
        return 0;
      case 9:
        return 0;
      case 109:
        return 0;
      case 110:
        return 0;
      case 102:
        return 0;
      case 111:
        return 0;
      case 112:
        return 0;
      case 113:
        return 0;
      case 114:
        return 0;
      case 115:
        return 0;
      case 116:
        return 0;
      case 117:
        return 0;
      case 104:
        return 0;
      case 107:
        return 0;
      case 108:
        return 0;
      case 118:
        return 0;
      case 119:
        return 0;
      case 120:
        return 0;
      case 121:
        return 0;
      case 122:
        return 0;
      case 123:
        return 0;
      case 124:
        return 0;
      case 125:
        return 0;
      case 126:
        return 0;
      case 127:
        return 0;
      case 16:
        return 0;
      case 13:
        return this.params[3];
    } 
    return 0;
  }
  
  // Generation in the high half, slot id in the low half.
  public int getPackedPosition() {
    // For example, generation 3 and id 5 pack to 0x00030005. Masking keeps a negative id from
    // spilling into the high half.
    return (this.generation & 0xFFFF) << 16 | this.id & 0xFFFF;
  }
  
  /**
   * For type 5, the new coordinates are stored before Grid.updateZones is given the old ones, so
   * the grid can move the unit from the old zone to the new one.
   */
  public void setPosition(int posX, int posY) {
    if (this.type == 5) {
      int oldX = this.posX;
      int oldY = this.posY;
      this.posX = posX;
      this.posY = posY;
      Grid.updateZones((Unit)this, oldX, oldY);
    } else {
      this.posX = posX;
      this.posY = posY;
    } 
  }
  
  void onHit(int amount) {}
  
  /**
   * Steps toward the point in params[0..1] and returns 0 if it moved, 1 if it arrived, or 2 if the
   * collision value at the destination exceeds 10, in which case the position is unchanged.
   * Distances are Manhattan. A gap of 4 or less snaps to the target without updating direction.
   */
  public int moveTowardTarget(int speed, boolean checkCollision) {
    short targetX = this.params[0];
    short targetY = this.params[1];
    int dx = targetX - this.posX;
    int dy = targetY - this.posY;
    int absDx = Math.abs(dx);
    int absDy = Math.abs(dy);
    int dist = absDx + absDy;
    if (dist <= 4) {
      if (checkCollision && TileMap.getPixelCollision(targetX, targetY) > 10)
        return 2; 
      this.posX = targetX;
      this.posY = targetY;
      return 1;
    } 
    this.direction = directionFromDelta(dx, dy);
    if (dist <= speed) {
      if (checkCollision && TileMap.getPixelCollision(targetX, targetY) > 10)
        return 2; 
      this.posX = targetX;
      this.posY = targetY;
      return 1;
    } 
    // Scales the step so the major axis advances speed pixels, in 6-bit fixed point. For example,
    // from (0,0) toward (30,10) at speed 8: stepX is 512 and stepY is 5120/30 = 170, giving (8,2).
    // The fraction is dropped because the position is whole pixels.
    int major = (absDx > absDy) ? absDx : absDy;
    int stepX = (dx * speed << 6) / major;
    int stepY = (dy * speed << 6) / major;
    int nextX = (this.posX << 6) + stepX >> 6;
    int nextY = (this.posY << 6) + stepY >> 6;
    if (checkCollision && TileMap.getPixelCollision(nextX, nextY) > 10)
      return 2; 
    this.posX = nextX;
    this.posY = nextY;
    return 0;
  }
  
  /**
   * Returns targetDir moved one step toward currentDir along the shorter way round, wrapping
   * within 0 to 7. For current 0 and target 2 this gives 1; for current 0 and target 6 it gives 7.
   * Equal directions return the target.
   */
  public byte turnToward(byte currentDir, byte targetDir) {
    byte result;
    if (targetDir == currentDir)
      return targetDir; 
    if (targetDir > currentDir) {
      if (targetDir - currentDir < 7 - targetDir + currentDir) {
        result = (byte)(targetDir - 1);
      } else {
        result = (byte)(targetDir + 1);
      } 
    } else if (currentDir - targetDir < 7 - currentDir + targetDir) {
      result = (byte)(targetDir + 1);
    } else {
      result = (byte)(targetDir - 1);
    } 
    if (result > 7)
      result = 0; 
    if (result < 0)
      result = 7; 
    return result;
  }
  
  /**
   * Maps a delta to one of eight octants, with 0 for negative dy, 2 for positive dx, 4 for
   * positive dy and 6 for negative dx. A diagonal is chosen when the minor axis is more than half
   * the major. For example, (10,4) gives 2 because 10 ≥ 8, while (10,6) gives 3.
   */
  public static byte directionFromDelta(int dx, int dy) {
    if (Math.abs(dx) >= Math.abs(dy)) {
      if (dx >= 0) {
        if (Math.abs(dx) >= Math.abs(dy << 1))
          return 2; 
        return (dy >= 0) ? (byte)3 : (byte)1;
      } 
      if (Math.abs(dx) >= Math.abs(dy << 1))
        return 6; 
      return (dy >= 0) ? (byte)5 : (byte)7;
    } 
    if (dy >= 0) {
      if (Math.abs(dy) >= Math.abs(dx << 1))
        return 4; 
      return (dx >= 0) ? (byte)3 : (byte)5;
    } 
    if (Math.abs(dy) >= Math.abs(dx << 1))
      return 0; 
    return (dx >= 0) ? (byte)1 : (byte)7;
  }
  
  /**
   * Ignored under flag 0x8000 or for a negative amount. Otherwise combat music is updated before
   * dispatch, even for types that take no damage. Blasts react through onTarget, which arms them,
   * and capture points react through takeHit.
   */
  public void applyDamage(int amount, int damageType, int sourceId) {
    if ((this._flags & 0x8000) != 0)
      return; 
    if (amount < 0)
      return; 
    World.updateCombatMusic();
    switch (this.type) {
      case 0:
        break;
      case 1:
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        break;
      case 5:
        ((Unit)this).takeDamage(amount, damageType, sourceId);
        break;
      case 6:
        ((Unit2)this).applyDamage(amount, damageType, sourceId);
        break;
      case 7:
        onTarget(sourceId);
        break;
      case 8:
        break;
      case 13:
        takeHit(amount, damageType, sourceId);
        break;
    } 
  }
  
  /**
   * Picks the lowest targetScore among candidates closer than maxRange in Manhattan distance. A
   * tie keeps the earlier slot. Units in slots 0–63 must also pass canAttack, not be channelling,
   * and be in line of sight. Structures in 64–159 need only line of sight. Capture points in
   * 160–445 need no line-of-sight check.
   */
  GameEntity findTarget(int unitType, int maxRange, int preferredRange, int exclude, int moveCost, boolean includeEnemyBuildings) {
    if (this.type == 5) {
      Unit unit = (Unit)this;
      // A unit channelling for 16 or more ticks does not look for targets unless its order type is
      // 9.
      if (unit.channelTicks >= 16 && unit.orderType != 9)
        return null; 
    } 
    int bestScore = -1;
    int bestId = -1;
    boolean preferBuildings = true;
    byte targetMask;
    // targetMask is a set of team bits tested as 1 << team. Unit type 0 or 3 targets team 1 only.
    // Type 1 targets teams 0 and 3 (mask 9), plus team 2 when includeEnemyBuildings is set. Type 2
    // targets team 1 only with that flag and otherwise nothing.
    switch (unitType) {
      case 0:
        targetMask = 2;
        break;
      case 1:
        targetMask = 9;
        if (includeEnemyBuildings)
          targetMask |= 4; 
        break;
      case 2:
        if (includeEnemyBuildings) {
          targetMask = 2;
          break;
        } 
        return null;
      case 3:
        targetMask = 2;
        break;
      default:
        return null;
    } 
    for (int i = 0; i < 64; i++) {
      if (World.entityActive[i] != 1)
        continue; 
      Unit unit = (Unit)World.entities[i];
      if ((1 << unit.team & targetMask) == 0)
        continue; 
      if (unit.health <= 0)
        continue; 
      if ((unit._flags & 0x8000) != 0)
        continue; 
      int dist = Math.abs(unit.posX - this.posX) + Math.abs(unit.posY - this.posY);
      if (dist >= maxRange)
        continue; 
      if (!canAttack(unit, this))
        continue; 
      if (unit.channelTicks >= 16)
        continue; 
      if (!TileMap.hasLineOfSight(this, unit, moveCost))
        continue; 
      int score = targetScore(unit, maxRange, preferredRange, dist, moveCost);
      if (bestScore < 0 || score < bestScore) {
        bestScore = score;
        bestId = i;
        unit.hasTarget = false;
      } 
    } 
    if (preferBuildings) {
      for (int i = 64; i < 160; i++) {
        if (World.entityActive[i] != 1)
          continue; 
        Unit2 bldg = (Unit2)World.entities[i];
        if ((1 << bldg.team & targetMask) == 0)
          continue; 
        if (bldg.health <= 0)
          continue; 
        if ((bldg._flags & 0x8000) != 0)
          continue; 
        int dist = Math.abs(bldg.posX - this.posX) + Math.abs(bldg.posY - this.posY);
        if (dist >= maxRange)
          continue; 
        if (!TileMap.hasLineOfSight(this, bldg, moveCost))
          continue; 
        int score = targetScore(bldg, maxRange, preferredRange, dist, moveCost);
        if (bestScore < 0 || score < bestScore) {
          bestScore = score;
          bestId = i;
        } 
      }  
      for (int i = 160; i < 446; i++) {
        if (World.entityActive[i] != 1)
          continue; 
        GameEntity candidate = World.entities[i];
        if (candidate.type != 13)
          continue; 
        // Capture points in mode 0 or 3 are skipped, as are mode 2 points with no health left.
        // Their team is taken from params[1].
        if (candidate.params[0] == 0)
          continue; 
        if (candidate.params[0] == 3)
          continue; 
        if (candidate.params[0] == 2 && candidate.params[3] <= 0)
          continue; 
        if ((1 << candidate.params[1] & targetMask) == 0)
          continue; 
        int dist = Math.abs(candidate.posX - this.posX) + Math.abs(candidate.posY - this.posY);
        if (dist >= maxRange)
          continue; 
        int score = targetScore(candidate, maxRange, preferredRange, dist, moveCost);
        if (bestScore < 0 || score < bestScore) {
          bestScore = score;
          bestId = i;
        } 
      } 
    } 
    if (bestId != -1)
      return World.entities[bestId]; 
    return null;
  }
  
  /**
   * Null on either side gives false. A type-6 attacker (a structure) can attack targets of types 5
   * and 6 only. Any other attacker must be type 5, whose per-type stat 26 gates targets of type 6
   * (bit 0x2) and type 7 (bit 0x10); units are always allowed, and a type-13 target only while
   * params allow. Every other target type gives false.
   */
  public static boolean canAttack(GameEntity target, GameEntity attacker) {
    if (attacker == null || target == null)
      return false; 
    if (attacker.type == 6) {
      if (target.type != 5 && target.type != 6)
        return false; 
      return true;
    } 
    if (attacker.type != 5)
      return false; 
    int flags = World.getUnitStat(((Unit)attacker).type2, 26);
    switch (target.type) {
      case 0:
        break;
      case 1:
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        break;
      case 5:
        return true;
      case 6:
        return ((flags & 0x2) != 0);
      case 7:
        return ((flags & 0x10) != 0);
      case 8:
        break;
      case 13:
        if ((target.params[0] == 2 || target.params[0] == 1) && target.params[1] != 0 && target.params[3] > 0)
          return true; 
        break;
    } 
    return false;
  }
  
  /**
   * Lower is better: the distance is shifted left by 6 and divided by a damage modifier from
   * World.unitStatsB. Distances below preferredRange count as preferredRange, and targets without
   * line of sight add preferredRange. For example, with preferredRange 40, dist 25 and divisor 2
   * the score is (40<<6)/2 = 1280. Targets other than units and listed structure types keep
   * divisor 1.
   */
  private int targetScore(GameEntity target, int maxRange, int preferredRange, int dist, int moveCost) {
    int unitOffset = 0;
    byte divisor = 1;
    if (this.type == 5) {
      // The row offset into damageModifiers is type2 * 23 for units. For buildings it is 23 * (17
      // + unitType), so unitType 2 gives 437.
      unitOffset = ((Unit)this).type2 * 23;
    } else if (this.type == 6) {
      Unit2 u2 = (Unit2)this;
      switch (u2.unitType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          unitOffset = 23 * (17 + u2.unitType);
          break;
      } 
    } 
    switch (target.type) {
      case 5:
        divisor = World.unitStatsB[unitOffset + ((Unit)target).type2];
        break;
      case 6: {
        Unit2 targetBuilding = (Unit2)target;
        switch (targetBuilding.unitType) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 6:
            divisor = World.unitStatsB[unitOffset + targetBuilding.unitType];
            break;
        } 
        break;
      }
    } 
    if (TileMap.hasLineOfSight(this, target, moveCost)) {
      if (dist < preferredRange)
        return (preferredRange << 6) / divisor; 
      return (dist << 6) / divisor;
    } 
    return (preferredRange + dist << 6) / divisor;
  }

  /**
   * Places an effect and sets its sprite, animation, flags and kind. For types 2 and 16,
   * frameTimer is set to 0 so nothing animates until updateCooldown's delay in state[1] runs out.
   * The arrays must already exist from setType.
   */
  public void initEffect(int posX, int posY, int sprite, int anim, int flags, int kindVal, int startFrame, int delay) {
    this.posX = posX;
    this.posY = posY;
    this.spriteIndex = sprite;
    this.animIndex = anim;
    this._flags = flags;
    this.kind = kindVal;
    if (this.type == 2 || this.type == 16) {
      this.frameIndex = 0;
      this.frameTimer = 0;
      this.state[0] = startFrame;
      this.state[1] = delay;
    } 
    onEnd();
  }
  
  /**
   * state[1] counts down; when it reaches 0, setAnimation starts the animation, and below 0 the
   * animation plays. For example, with delay 2 the third update starts it and the fourth is the
   * first to advance. With flag 0x200 the effect removes itself once finished.
   */
  public void updateCooldown() {
    int timer = this.state[1];
    if (timer >= 0) {
      if (timer == 0)
        setAnimation(this.animIndex); 
      timer--;
    } else {
      advanceFrame();
      if ((this._flags & 0x200) != 0 && isFinished())
        World.removeEntity(this); 
    } 
    this.state[1] = timer;
  }
  
  /**
   * Stays invisible while the start delay in state[1] is still 0 or more.
   */
  public void drawDelayed(SdkGraphics g) {
    if (this.state[1] >= 0)
      return; 
    drawSprite(g);
  }
  
  public void drawFrameOnly(SdkGraphics g) {
    int drawX = this.posX - GameController.scrollX;
    int drawY = this.posY - GameController.scrollY;
    if ((this._flags & 0x2000) == 0) {
      drawX += GameApp.viewMarginX;
      drawY += GameApp.viewMarginY;
    } 
    // Passes animIndex as the frame to draw; frameIndex plays no part here.
    SpriteLoader.sprites[this.spriteIndex].drawFrame(this.animIndex, drawX, drawY, this._flags & 0x7);
  }
  
  public void drawStatic(SdkGraphics g) {}
  
  /**
   * Params as written here: [0,1] target point, [2] source attack type, [3] the second argument,
   * [4] damage, [5] speed and [6] area radius from level stats, [7,8] target ref, [9,10] attacker
   * ref, [11] gravity, [12] vertical velocity, [13] height, [14] trail slot id or -1, [15] landed
   * flag. It needs the 16-element params of type 103.
   */
  public void initProjectile(int source, int weapon, int sx, int sy, int tx, int ty, int targetUnit, int value, int flags) {
    this.kind = 3;
    this.posX = sx;
    this.posY = sy;
    this.params[0] = (short)tx;
    this.params[1] = (short)ty;
    this.params[2] = (short)source;
    this.params[3] = (short)weapon;
    this.params[4] = (short)value;
    this.params[5] = (short)World.getLevelStatByte(source, 2);
    this.params[6] = (short)World.getLevelStatByte(source, 3);
    this.params[7] = (short)(targetUnit & 0xFFFF);
    // The arithmetic shift keeps the sign, so a ref of -1 stores -1 in both halves and
    // updateProjectile rebuilds it as -1.
    this.params[8] = (short)(targetUnit >> 16);
    this.params[9] = (short)(flags & 0xFFFF);
    this.params[10] = (short)(flags >> 16);
    this.params[15] = 0;
    GameEntity trail;
    switch (source) {
      case 9:
        trail = World.allocateEntity(107);
        if (trail != null) {
          trail.initTrail((short)2, sx, sy, 0);
          this.params[14] = trail.id;
        } else {
          this.params[14] = -1;
        } 
        this.spriteIndex = 47;
        setAnimation(24);
        // Clearing the hold bit makes the flight animation loop.
        this._flags &= 0xFFFFF7FF;
        break;
      case 3:
        trail = World.allocateEntity(107);
        if (trail != null) {
          trail.initTrail((short)1, sx, sy, 0);
          this.params[14] = trail.id;
        } else {
          this.params[14] = -1;
        } 
        this.spriteIndex = 24;
        this.direction = directionFromDelta(tx - sx, ty - sy);
        break;
      case 1:
      case 6: {
        // Arcing shots land with a random offset of up to 14 px on each axis. The starting
        // vertical velocity comes from MathUtil.halfProduct of the flight tick count (major axis
        // divided by speed) and a gravity of 1.
        this.params[0] = (short)(tx + MathUtil.nextRandomRange(-14, 14));
        this.params[1] = (short)(ty + MathUtil.nextRandomRange(-14, 14));
        this.params[13] = 0;
        this.params[11] = 1;
        int a = Math.abs(tx - sx);
        int b = Math.abs(ty - sy);
        int speed = (a > b) ? a : b;
        this.params[12] = (short)MathUtil.halfProduct(speed / this.params[5], this.params[11]);
        trail = World.allocateEntity(107);
        if (trail != null) {
          trail.initTrail((short)0, sx, sy, 0);
          this.params[14] = trail.id;
        } else {
          this.params[14] = -1;
        } 
        this.spriteIndex = 10;
        setAnimation(20);
        this._flags &= 0xFFFFF7FF;
        break;
      }
      default:
        this.spriteIndex = World.getLevelStatByte(source, 4);
        setAnimation(World.getLevelStatByte(source, 5));
        break;
    } 
  }
  
  /**
   * Each tick this moves the trail to the projectile, integrates height for arcing sources, and
   * moves toward the target without a collision check. On arrival the hit is resolved exactly
   * once, and params[15] then freezes all further logic. From that point the projectile only waits
   * to be removed.
   */
  private void updateProjectile() {
    short source = this.params[2];
    boolean skipLogic = (this.params[15] == 1);
    switch (source) {
      case 1:
      case 6:
        if (this.params[14] >= 0)
          World.getEntity(this.params[14]).updateTrail(this.posX, this.posY, this.params[13]); 
        if (!skipLogic) {
          advanceFrame();
          // Height rises by velocity, then gravity reduces velocity. With velocity 5 and gravity
          // 1, the heights run 5, 9, 12, 14, 15, 15, 14, and so on.
          this.params[13] = (short)(this.params[13] + this.params[12]);
          this.params[12] = (short)(this.params[12] - this.params[11]);
        } 
        break;
      case 3:
        if (this.params[14] >= 0)
          World.getEntity(this.params[14]).updateTrail(this.posX, this.posY, 0); 
        break;
      case 9:
        if (this.params[14] >= 0)
          World.getEntity(this.params[14]).updateTrail(this.posX, this.posY, 0); 
        break;
    } 
    int canMove = moveTowardTarget(this.params[5], false);
    if (canMove == 1 && !skipLogic) {
      int weaponId = World.getLevelStatByte(source, 1);
      // This is the attacker's packed ref from params[9..10], passed on as the damage source.
      int targetRef = this.params[9] & 0xFFFF | this.params[10] << 16;
      GameEntity target = World.findEntityById(this.params[7] & 0xFFFF | this.params[8] << 16);
      if (target != null) {
        // Source 4 deals half damage. Source 9 also spawns an effect at the point of impact.
        if (source == 4) {
          target.applyDamage(this.params[4] >> 1, weaponId, targetRef);
        } else {
          if (source == 9) {
            GameEntity effect = World.allocateEntity(2);
            if (effect != null)
              effect.initEffect(this.posX, this.posY, 10, 3, 512, 4, -1, 0); 
          } 
          target.applyDamage(this.params[4], weaponId, targetRef);
        } 
        target.onStruck(1, 0, 0, 0, 0, true);
      } 
      // A positive area radius in params[6] also damages everything around the landing point.
      if (this.params[6] > 0)
        World.damageArea(this.posX, this.posY, this.params[6], this.params[4], weaponId, targetRef); 
      int impact = World.getLevelStatByte(source, 7);
      if (impact >= 0) {
        GameEntity effect = World.allocateEntity(2);
        if (effect != null)
          effect.initEffect(this.posX, this.posY, World.getLevelStatByte(source, 6), impact, 512, 4, -1, 0); 
        if (GameApp.autoSaveEnabled && World.mode == 0 && source == 6)
          GameApp.soundPlayer.vibrate(300); 
      } 
      this.params[15] = 1;
      skipLogic = true;
    } 
    if (!skipLogic)
      return; 
    // Sources without a trail are removed at once. Sources with a trail stay until the trail
    // reports isDone, and then both are removed together.
    if (source != 1 && source != 6 && source != 3 && source != 9) {
      World.removeEntity(this);
    } else if (this.params[14] >= 0) {
      GameEntity child = World.getEntity(this.params[14]);
      if (child.isDone()) {
        World.removeEntity(child);
        World.removeEntity(this);
      } 
    } else {
      World.removeEntity(this);
    } 
  }
  
  /**
   * A directionIndex result of 16 skips the shadow frame.
   */
  private void drawProjectile(SdkGraphics g) {
    short attackType = this.params[2];
    switch (attackType) {
      case 1:
      case 6: {
        int dx = this.params[0] - this.posX;
        int dy = this.params[1] - this.posY;
        short height = this.params[13];
        // The frame returned by MathUtil.directionIndex is drawn from animation 26 onward, raised
        // by the current height.
        int shadowFrame = MathUtil.directionIndex(dx, dy, this.params[12]);
        Sprite s = SpriteLoader.sprites[this.spriteIndex];
        if (shadowFrame != 16)
          s.drawFrame(26 + shadowFrame, this.posX + GameApp.viewMarginX - GameController.scrollX, this.posY + GameApp.viewMarginY - GameController.scrollY - height, 0); 
        if (this.params[14] >= 0)
          World.getEntity(this.params[14]).drawTrail(g); 
        drawSprite(g);
        break;
      }
      case 2:
      case 4:
        drawSprite(g);
        break;
      case 3:
        if (this.params[14] >= 0)
          World.getEntity(this.params[14]).drawTrail(g); 
        // Source 3 draws frame 4 + direction after its trail; source 9 draws only its trail.
        SpriteLoader.sprites[this.spriteIndex].drawFrame(4 + this.direction, this.posX + GameApp.viewMarginX - GameController.scrollX, this.posY + GameApp.viewMarginY - GameController.scrollY, 0);
        break;
      case 9:
        if (this.params[14] >= 0)
          World.getEntity(this.params[14]).drawTrail(g); 
        break;
    } 
  }
  
  /**
   * Resolves the target from its packed ref; a negative damage is replaced by level stat 0 of the
   * attack type. For a unit attacker, passives, status flags and one-shot bonuses adjust damage
   * first. Unit types 11 and 13 may switch attack type and origin. The target's attach point 3
   * then becomes the aim point for the per-type attack.
   */
  void attack(int team, int beamColor, int attackType, int damage, int targetRef, int originX, int originY) {
    GameEntity target = World.findEntityById(targetRef);
    if (target == null)
      return; 
    if (damage < 0)
      damage = World.getLevelStatByte(attackType, 0); 
    int damageType = 0;
    if (this.type == 5) {
      Unit unit = (Unit)this;
      unit.applyPassive(target);
      // A unit with status bit 0x1 but not 0x2 deals no attack to another unit.
      if ((unit.statusFlags & 0x1) != 0 && (unit.statusFlags & 0x2) == 0 && target.type == 5)
        return; 
      if (unit.empowered)
        damage *= 1; 
      if (unit.passiveBurst)
        damage = World.getExtraStat(19, 5); 
      // The empowered bonus replaces the damage and is consumed by this attack.
      if (unit.empowered) {
        damage = World.getExtraStat(10, 5);
        unit.empowered = false;
      } 
      // Combo units cycle rank through 0, 1, 2 and so on up to the team's tier, then back to 0.
      // Each rank picks an attack type and an origin from a sprite attach point. The rank does not
      // advance while channelling. For example, with comboMax 1 the ranks go 0, 1, 0.
      if (unit.type2 == 11 || unit.type2 == 13) {
        int comboMax = (unit.team == 0) ? World.playerTier : World.aiTier;
        switch (unit.rank) {
          case 0: {
            unit.attackType = 0;
            int[] point = unit.getSpriteFrame(0, 0);
            originX = point[0];
            originY = point[1];
            break;
          }
          case 1: {
            unit.attackType = 4;
            int[] point = unit.getSpriteFrame(4, MathUtil.nextRandomBelow(2));
            originX = point[0];
            originY = point[1];
            break;
          }
          case 2: {
            unit.attackType = 1;
            int[] point = unit.getSpriteFrame(5, 0);
            originX = point[0];
            originY = point[1];
            break;
          }
        } 
        attackType = unit.attackType;
        if (!unit.channeling) {
          unit.rank++;
          if (unit.rank > comboMax)
            unit.rank = 0; 
        } 
      } 
    } 
    int[] targetPos = target.getSpriteFrame(3, 0);
    int splashCount = 4;
    switch (attackType) {
      case 0: {
        GameEntity beam = World.allocateEntity(109);
        // Unit types 2 and 15 deal half damage with this beam.
        if (this.type == 5 && (((Unit)this).type2 == 2 || ((Unit)this).type2 == 15))
          damage >>= 1; 
        if (beam != null)
          beam.initBeam(0, originX, originY, targetPos[0], targetPos[1], false, beamColor); 
        // Starting the beam's timer at 3 shortens its 7-tick life to 4 ticks.
        if (beam != null && this.type == 5 && ((Unit)this).type2 == 6)
          beam.timer = 3; 
        target.applyDamage(damage, damageType, getPackedPosition());
        break;
      }
      case 3: {
        target.applyDamage(damage, World.getLevelStatByte(attackType, 1), getPackedPosition());
        target.onStruck(1, 0, 0, 0, 0, true);
        GameEntity bolt = World.allocateEntity(113);
        if (bolt != null)
          bolt.initLightning(attackType, originX, originY, targetPos[0], targetPos[1]); 
        break;
      }
      case 5: {
        GameEntity beam = World.allocateEntity(109);
        if (beam != null)
          beam.initBeam(5, originX, originY, targetPos[0], targetPos[1], false, beamColor); 
        target.applyDamage(damage, damageType, getPackedPosition());
        target.onStruck(1, 0, 0, 0, 0, true);
        // Chain damage is skipped when the target is the unit's last target. Otherwise up to four
        // other live enemies within level stat (5,3) Manhattan distance of the primary target are
        // hit. Each beam starts at the primary target. A neighbour counts against the four even
        // when no beam entity could be allocated, but it is damaged only when one was.
        if (this.type == 5 && ((Unit)this).lastTargetId != targetRef) {
          for (int i = 0; i < 160; i++) {
            if (World.entityActive[i] != 1)
              continue; 
            if (splashCount <= 0)
              break; 
            GameEntity other = World.getEntity(i);
            if (other.type == 5) {
              Unit enemyUnit = (Unit)other;
              if (enemyUnit.health <= 0 || enemyUnit.team == team || enemyUnit.team == 2)
                continue; 
            } else if (other.type == 6) {
              Unit2 enemyBuilding = (Unit2)other;
              if (enemyBuilding.health <= 0 || enemyBuilding.team == team || enemyBuilding.team == 2)
                continue; 
            } 
            if (Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY) <= World.getLevelStatByte(5, 3) && target.getPackedPosition() != other.getPackedPosition()) {
              GameEntity chainBeam = World.allocateEntity(109);
              if (chainBeam != null) {
                int[] otherPos = other.getSpriteFrame(3, 0);
                chainBeam.initBeam(5, targetPos[0], targetPos[1], otherPos[0], otherPos[1], true, beamColor);
                other.applyDamage(damage, damageType, getPackedPosition());
              } 
              splashCount--;
            } 
          } 
        } 
        break;
      }
      // Jumping chain: each hop starts from the previous hop's target, and its beam appears 7
      // ticks after the last (7, 14, 21, 28). Damage includes spareCount, which is consumed. Slots
      // are scanned forward once, so hops follow slot order rather than distance. The casts
      // require a unit attacker.
      case 7: {
        Unit unit = (Unit)this;
        GameEntity beam = World.allocateEntity(109);
        if (beam != null)
          beam.initBeam(5, originX, originY, targetPos[0], targetPos[1], false, team); 
        int chainDamage = damage + unit.spareCount;
        unit.spareCount = 0;
        target.applyDamage(chainDamage, damageType, getPackedPosition());
        target.onStruck(1, 0, 0, 0, 0, true);
        // Leaving here skips the attackType reset at the end of this case.
        if (unit.lastTargetId == targetRef)
          break; 
        int jumpsLeft = 4;
        int delay = 0;
        for (int i = 0; i < 160; i++) {
          if (World.entityActive[i] != 1)
            continue; 
          if (jumpsLeft <= 0)
            break; 
          GameEntity other = World.getEntity(i);
          if (other.type == 5) {
            Unit enemyUnit = (Unit)other;
            if (enemyUnit.health <= 0 || enemyUnit.team == team || enemyUnit.team == 2)
              continue; 
          } else if (other.type == 6) {
            Unit2 enemyBuilding = (Unit2)other;
            if (enemyBuilding.health <= 0 || enemyBuilding.team == team || enemyBuilding.team == 2)
              continue; 
          } 
          if (Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY) <= World.getLevelStatByte(5, 3) && target.getPackedPosition() != other.getPackedPosition()) {
            GameEntity chainBeam = World.allocateEntity(109);
            delay += 7;
            if (chainBeam != null) {
              int[] otherPos = other.getSpriteFrame(3, 0);
              chainBeam.initBeamDelayed(5, targetPos[0], targetPos[1], otherPos[0], otherPos[1], true, delay, beamColor);
            } 
            other.applyDamage(chainDamage, damageType, getPackedPosition());
            target = other;
            targetPos = target.getSpriteFrame(3, 0);
            jumpsLeft--;
          } 
        } 
        ((Unit)this).attackType = 0;
        break;
      }
      case 8: {
        GameEntity slash = World.allocateEntity(125);
        if (slash != null) {
          int slashType = World.getLevelStatByte(8, 1);
          // A requested charged slash hits every active entity in slots 0–159 within attackRange
          // that is in sight, using range 10 or 16 when fast. Selection here is by distance, sight
          // and facing only, and the primary target is not hit separately.
          if (this.type == 5 && ((Unit)this).fireRequested) {
            slash.initSlash(originX, originY, 8 + ((Unit)this).facingOffset);
            int sourceRef = getPackedPosition();
            Unit unit = (Unit)this;
            for (int i = 0; i < 160; i++) {
              if (World.entityActive[i] == 1) {
                GameEntity other = World.entities[i];
                int diffX = other.posX - this.posX;
                int diffY = other.posY - this.posY;
                int sightRange = 10;
                if (unit.fast)
                  sightRange = 16; 
                if (Math.abs(diffX) + Math.abs(diffY) <= unit.attackRange && TileMap.hasLineOfSight(this, other, sightRange)) {
                  byte angle = directionFromDelta(diffX, diffY);
                  // Only entities in the facing direction are hit by a charged slash, each with
                  // damage times the ability's amount.
                  if (unit.animated && unit.facingOffset == angle || ((GameEntity)unit).direction == angle) {
                    other.applyDamage(damage * World.getExtraStat(9, 5), slashType, sourceRef);
                  } 
                } 
              } 
            } 
            ((Unit)this).fireRequested = false;
            break;
          } 
          // A normal slash uses the unit's facing animation, or 16 + direction for a non-unit
          // attacker, and hits only the target.
          if (this.type == 5) {
            slash.initSlash(originX, originY, ((Unit)this).facingOffset);
          } else {
            slash.initSlash(originX, originY, 16 + ((Unit2)this).direction);
          } 
          target.applyDamage(damage, slashType, getPackedPosition());
        } 
        break;
      }
      case 9: {
        GameEntity shot = World.allocateEntity(103);
        if (shot != null)
          shot.initProjectile(attackType, team, originX, originY, targetPos[0], targetPos[1], targetRef, damage, getPackedPosition()); 
        break;
      }
      case 10: {
        GameEntity beam = World.allocateEntity(109);
        if (beam != null)
          beam.initBeam(10, originX, originY, targetPos[0], targetPos[1], false, beamColor); 
        target.applyDamage(damage, damageType, getPackedPosition());
        ((Unit)this).attackType = 0;
        break;
      }
      default: {
        GameEntity shot = World.allocateEntity(103);
        if (shot != null)
          shot.initProjectile(attackType, team, originX, originY, targetPos[0], targetPos[1], targetRef, damage, getPackedPosition()); 
        break;
      }
    } 
  }
  
  void attackAt(int team, int beamColor, int attackType, int damage, int targetRef, int[] origin) {
    attack(team, beamColor, attackType, damage, targetRef, origin[0], origin[1]);
  }
  
  /**
   * Runs only after onTarget has made phase negative. When the countdown reaches 0, everything
   * active within Manhattan distance 75, except the slot equal to this id, takes -phase × (100 -
   * dist). For example, a phase of -3 at dist 25 deals 225. On the next tick the blast is removed.
   */
  private void updateBlast() {
    if (this.phase < 0) {
      this.timer--;
      if (this.timer == 0) {
        int centerX = this.posX;
        int centerY = this.posY;
        for (int i = 0; i < 454; i++) {
          if (World.entityActive[i] == 1 && i != this.id) {
            GameEntity other = World.entities[i];
            if (other.type == 5) {}
            int dist = Math.abs(other.posX - centerX) + Math.abs(other.posY - centerY);
            if (dist < 75)
              other.applyDamage(-this.phase * (100 - dist), 1, getPackedPosition()); 
          } 
        } 
      } else if (this.timer < 0) {
        World.removeEntity(this);
      } 
    } 
  }
  
  /**
   * Offsets this position temporarily and spawns a main self-removing effect at it (sprite 19,
   * flag 0x200). It then adds count - 1 pieces inside the diamond |dx| + |dy| ≤ spread. Each
   * piece's delay is drawn from count/2 to count×2 using the shrinking count. Pieces appear only
   * if the main effect could be allocated. The position is restored afterwards.
   */
  protected void spawnExplosion(int count, int spread, boolean flag, int offsetX, int offsetY, int delay) {
    int anim = 0;
    GameEntity effect = World.allocateEntity(2);
    this.posX += offsetX;
    this.posY += offsetY;
    int startFrame = -1;
    if (effect != null) {
      effect.initEffect(this.posX, this.posY, 19, anim, 512, 4, startFrame, delay);
      for (; count > 1; count--) {
        int partDelay = MathUtil.nextRandomRange(count >> 1, count << 1) + delay;
        int dx = MathUtil.nextRandomRange(-spread, spread);
        int dy;
        // Bounding dy by spread - |dx| keeps pieces in the diamond. For example, with spread 25
        // and dx 10, dy is drawn from -15 to 15, and dx = ±25 forces dy = 0.
        if (dx != spread && dx != -spread) {
          if (dx > 0) {
            dy = MathUtil.nextRandomRange(-spread + dx, spread - dx);
          } else {
            dy = MathUtil.nextRandomRange(-spread - dx, spread + dx);
          } 
        } else {
          dy = 0;
        } 
        GameEntity part = World.allocateEntity(2);
        if (part != null)
          part.initEffect(this.posX + dx, this.posY + dy, 19, anim, 512, 4, -1, partDelay); 
      } 
    } 
    this.posX -= offsetX;
    this.posY -= offsetY;
  }
  
  /**
   * Arms the blast once by negating phase; later hits find phase negative and return. When the
   * attacker is another blast, the delay grows with distance, so chain reactions ripple. For
   * example, at distance 50 the timer becomes 1 + 200/75 = 3.
   */
  private void onTarget(int targetRef) {
    if (this.phase < 0)
      return; 
    GameEntity target = World.findEntityById(targetRef);
    this.phase = -this.phase;
    if (target != null && target.type == 7) {
      this.timer = 1 + 4 * (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY)) / 75;
    } else {
      this.timer = 1;
    } 
    if (GameApp.autoSaveEnabled && World.mode == 0)
      GameApp.soundPlayer.vibrate(200); 
  }
  
  /**
   * The explosion is spawned from drawing, in the one frame when the countdown sits at 0 between
   * detonation and removal.
   */
  private void drawBlast(SdkGraphics g) {
    if (this.phase > 0) {
      drawSprite(g);
    } else if (this.timer > 0) {
      drawSprite(g);
    } else if (this.timer == 0) {
      spawnExplosion(1, 0, true, 0, 0, 0);
    } 
  }

  /**
   * Params: [0] sprite frame, [1] lifetime in ticks, [2] string id. It needs the 3-element params
   * of type 118. A timer of 0 makes the first update move the popup.
   */
  public void initTextPopup(int frame, int posX, int posY, int lifetime, int textId) {
    this.posX = posX;
    this.posY = posY;
    this.kind = 5;
    short[] values = this.params;
    values[0] = (short)frame;
    values[1] = (short)lifetime;
    values[2] = (short)textId;
    this.timer = 0;
  }
  
  /**
   * Counts the lifetime down and removes the popup when it reaches 0. For example, a lifetime of
   * 40 ends on the 40th update. Resetting the timer to 1 makes the popup rise 1 px every tick.
   */
  private void updateFuse() {
    short[] values = this.params;
    int ttl = values[1];
    // 32760 marks a popup that never expires
    if (ttl != 32760)
      ttl--; 
    if (ttl <= 0) {
      World.removeEntity(this);
      return;
    } 
    this.timer--;
    if (this.timer <= 0) {
      this.posY--;
      this.timer = 1;
    } 
    values[1] = (short)ttl;
  }
  
  /**
   * The string is loaded only to measure the width used for edge clamping; what is drawn is sprite
   * frame params[0]. A popup partly off an edge is pulled in to touch it. One whose anchor is
   * beyond the edge is pushed fully off screen.
   */
  private void drawTextPopup(SdkGraphics g) {
    short[] values = this.params;
    GameUtils.setFont(GameApp.fonts[0]);
    int lineH = GameUtils.getLineHeight();
    GameApp.textBuffer = GameUtils.getString(values[2], GameApp.textBuffer);
    int width = GameUtils.stringWidth(GameApp.textBuffer) + 4;
    int height = lineH + 2;
    int x = GameApp.viewMarginX + this.posX - GameController.scrollX;
    int y = GameApp.viewMarginY + this.posY - GameController.scrollY;
    if (x - width / 2 < 0) {
      if (x >= 0) {
        x = width / 2;
      } else {
        x = -width - 4;
      } 
    } else if (x + width / 2 > GameApp.viewWidth) {
      if (x <= GameApp.viewWidth) {
        x = GameApp.viewWidth - width / 2;
      } else {
        x = GameApp.viewWidth + width;
      } 
    } 
    Sprite s;
    if (World.levelVariant == 0) {
      s = SpriteLoader.sprites[38];
    } else {
      s = SpriteLoader.sprites[21];
    } 
    s.drawFrame(values[0], x, y - height - 10, 32);
  }
  
  /**
   * Allocates 8 header slots plus 7 per point: capacity 10 gives 78 and capacity 15 gives 113.
   * Header: [0] trail type, [1] capacity, [2] next write slot, [3..5] last head x, y and
   * elevation, [6] point animation, [7] done flag. Each point holds life, x, y, height, a zero
   * field, frame and frame timer.
   */
  public void initTrail(short type, int posX, int posY, int otherUnitId) {
    switch (type) {
      case 2:
        this.params = new short[78];
        setParam(0, type);
        setParam(1, (short)10);
        setParam(2, (short)0);
        setParam(3, (short)posX);
        setParam(4, (short)posY);
        setParam(5, (short)otherUnitId);
        setParam(7, (short)0);
        setParam(6, (short)24);
        this.spriteIndex = 47;
        break;
      case 0:
        this.params = new short[113];
        setParam(0, type);
        setParam(1, (short)15);
        setParam(2, (short)0);
        setParam(3, (short)posX);
        setParam(4, (short)posY);
        setParam(5, (short)otherUnitId);
        setParam(7, (short)0);
        setParam(6, (short)0);
        this.spriteIndex = 18;
        break;
    } 
    this.posX = posX;
    this.posY = posY;
    for (int i = 0; i < getParam(1); i++) {
      setTrailValue(i, 0, (short)0);
      setTrailValue(i, 1, (short)0);
      setTrailValue(i, 2, (short)0);
      setTrailValue(i, 3, (short)0);
      setTrailValue(i, 4, (short)0);
      setTrailValue(i, 5, (short)0);
      setTrailValue(i, 6, (short)0);
    } 
  }
  
  /**
   * Ages every live point and sets the done flag unless some point still has life left. Types 0
   * and 2 also step each point's frame and then add a jittered head point: ±2 px for type 2 and ±1
   * for type 0, plus elevation ±1. A trail whose head did not move is also marked done. Type 1
   * only ages points.
   */
  public void updateTrail(int newX, int newY, int elevation) {
    Sprite s = SpriteLoader.sprites[this.spriteIndex];
    short trailType = getParam(6);
    int rX;
    int rY;
    int rZ;
    switch (getParam(0)) {
      case 1:
        setParam(7, (short)1);
        for (int j = 0; j < this.params[1]; j++) {
          if (getTrailValue(j, 0) > 0) {
            setTrailValue(j, 0, (short)(getTrailValue(j, 0) - 1));
            if (getTrailValue(j, 0) > 0) {
              setParam(7, (short)0);
              setTrailValue(j, 5, (short)(getTrailValue(j, 5) + 1));
            } 
          } 
        } 
        break;
      case 2:
        setParam(7, (short)1);
        for (int j = 0; j < this.params[1]; j++) {
          if (getTrailValue(j, 0) > 0) {
            setTrailValue(j, 0, (short)(getTrailValue(j, 0) - 1));
            if (getTrailValue(j, 0) > 0) {
              setParam(7, (short)0);
              // frameIndex and frameTimer are borrowed as scratch, each point's timer living in
              // trail field 6.
              this.frameTimer = getTrailValue(j, 6);
              this.frameTimer--;
              if (this.frameTimer <= 0) {
                this.frameIndex = getTrailValue(j, 5) + 1;
                setTrailValue(j, 5, (short)this.frameIndex);
                this.frameTimer = s.getMaskValue(getParam(6), this.frameIndex);
              } 
              setTrailValue(j, 6, (short)this.frameTimer);
            } 
          } 
        } 
        rX = newX + MathUtil.nextRandomRange(-2, 2);
        rY = newY + MathUtil.nextRandomRange(-2, 2);
        rZ = elevation + MathUtil.nextRandomRange(-1, 1);
        addTrailPoint((short)s.getFrameCount(trailType), (short)rX, (short)rY, (short)rZ, trailType, false);
        setParam(3, (short)newX);
        setParam(4, (short)newY);
        setParam(5, (short)elevation);
        if (this.posX == newX && this.posY == newY)
          setParam(7, (short)1); 
        this.posX = newX;
        this.posY = newY;
        break;
      case 0:
        setParam(7, (short)1);
        for (int j = 0; j < this.params[1]; j++) {
          if (getTrailValue(j, 0) > 0) {
            setTrailValue(j, 0, (short)(getTrailValue(j, 0) - 1));
            if (getTrailValue(j, 0) > 0) {
              setParam(7, (short)0);
              this.frameTimer = getTrailValue(j, 6);
              this.frameTimer--;
              if (this.frameTimer <= 0) {
                this.frameIndex = getTrailValue(j, 5) + 1;
                setTrailValue(j, 5, (short)this.frameIndex);
                this.frameTimer = s.getMaskValue(getParam(6), this.frameIndex);
              } 
              setTrailValue(j, 6, (short)this.frameTimer);
            } 
          } 
        } 
        rX = newX + MathUtil.nextRandomRange(-1, 1);
        rY = newY + MathUtil.nextRandomRange(-1, 1);
        rZ = elevation + MathUtil.nextRandomRange(-1, 1);
        addTrailPoint((short)s.getFrameCount(trailType), (short)rX, (short)rY, (short)rZ, trailType, true);
        setParam(3, (short)newX);
        setParam(4, (short)newY);
        setParam(5, (short)elevation);
        if (this.posX == newX && this.posY == newY)
          setParam(7, (short)1); 
        this.posX = newX;
        this.posY = newY;
        break;
    } 
  }
  
  /**
   * Type 1 trails draw each live point's stored frame and, past frame 67, a second frame 4 higher.
   * At the first point past frame 66 they also draw one line from the previous point to the head.
   * Other trails draw cells of the animation in params[6], raised by each point's height.
   */
  public void drawTrail(SdkGraphics g) {
    int drawX = GameApp.viewMarginX - GameController.scrollX;
    int drawY = GameApp.viewMarginY - GameController.scrollY;
    int lineDrawn = 0;
    Sprite s = SpriteLoader.sprites[this.spriteIndex];
    if (getParam(0) == 1) {
      for (int j = 0; j < getParam(1); j++) {
        if (getTrailValue(j, 0) > 0) {
          short animFrame = getTrailValue(j, 5);
          if (animFrame > 66 && lineDrawn == 0) {
            int prevIndex = j - 1;
            if (prevIndex >= 0) {
              g.setColor(16777215);
              g.drawLine(getTrailValue(prevIndex, 1) + drawX, getTrailValue(prevIndex, 2) + drawY, getParam(3) + drawX, getParam(4) + drawY);
              lineDrawn = 1;
            } 
          } 
          if (animFrame > 67)
            s.drawFrame(getTrailValue(j, 5) + 4, getTrailValue(j, 1) + drawX, getTrailValue(j, 2) + drawY, 0); 
          s.drawFrame(getTrailValue(j, 5), getTrailValue(j, 1) + drawX, getTrailValue(j, 2) + drawY, 0);
        } 
      } 
    } else {
      for (int j = 0; j < getParam(1); j++) {
        if (getTrailValue(j, 0) > 0)
          s.drawCell(getParam(6), getTrailValue(j, 5), getTrailValue(j, 1) + drawX, getTrailValue(j, 2) + drawY - getTrailValue(j, 3), 0); 
      } 
    } 
  }
  
  /**
   * Writes into ring slot params[2] and advances it modulo capacity, overwriting the oldest point;
   * with capacity 10, slot 9 is followed by 0. A random start frame from 0 to 4 shortens the
   * point's life by the same amount, so all points end together.
   */
  public void addTrailPoint(short ttl, short ux, short uy, short uz, short transformType, boolean randomizeAnim) {
    short i = getParam(2);
    setTrailValue(i, 1, ux);
    setTrailValue(i, 2, uy);
    setTrailValue(i, 3, uz);
    setTrailValue(i, 4, (short)0);
    int frameOffset = 0;
    if (randomizeAnim)
      frameOffset += MathUtil.nextRandomRange(0, 4); 
    setTrailValue(i, 5, (short)frameOffset);
    setTrailValue(i, 0, (short)(ttl - frameOffset));
    this.frameTimer = SpriteLoader.sprites[this.spriteIndex].getMaskValue(transformType, frameOffset);
    setTrailValue(i, 6, (short)this.frameTimer);
    setParam(2, (short)((i + 1) % getParam(1)));
  }
  
  public short getParam(int index) {
    return this.params[index];
  }
  
  public void setParam(int index, short value) {
    this.params[index] = value;
  }
  
  // Trail points are stored after an 8-slot header, 7 values per point.
  public short getTrailValue(int index, int offset) {
    // For example, point 2, field 5 is params[8 + 14 + 5] = params[27].
    return this.params[8 + index * 7 + offset];
  }
  
  public void setTrailValue(int index, int field, short value) {
    this.params[8 + index * 7 + field] = value;
  }
  
  public boolean isDone() {
    return (getParam(7) == 1);
  }

  /**
   * Starts a beam with no delay; the type-109 params must already exist.
   */
  public void initBeam(int beamType, int fromX, int fromY, int toX, int toY, boolean chained, int color) {
    initBeamDelayed(beamType, fromX, fromY, toX, toY, chained, 0, color);
  }
  
  /**
   * Params: [0] beam type, [1,2] start point, [3,4] end point, which is also the position, [5]
   * animate flag (0 here), [6] delay ticks, [7] colour selector.
   */
  public void initBeamDelayed(int beamType, int fromX, int fromY, int toX, int toY, boolean chained, int delay, int color) {
    this.kind = 5;
    this.timer = 0;
    this._flags = 0;
    this.params[0] = (short)beamType;
    this.params[1] = (short)fromX;
    this.params[2] = (short)fromY;
    this.params[6] = (short)delay;
    this.params[7] = (short)color;
    this.posX = this.params[3] = (short)toX;
    this.posY = this.params[4] = (short)toY;
    this.params[5] = 0;
  }
  
  /**
   * Waits out the delay, then counts timer up to a lifetime of 7 for types 0 and 5 or 14 for type
   * 10. Any other beam type has lifetime 0 and is removed on its first live tick.
   */
  public void updateTimer() {
    if (this.params[6] > 0) {
      this.params[6] = (short)(this.params[6] - 1);
      return;
    } 
    boolean first = (this.params[5] == 1);
    if (first && !isFinished())
      advanceFrame(); 
    int lifetime = 0;
    switch (this.params[0]) {
      case 0:
      case 5:
        lifetime = 7;
        break;
      case 10:
        lifetime = 14;
        break;
    } 
    this.timer++;
    if (this.timer >= lifetime)
      World.removeEntity(this); 
  }
  
  /**
   * Hidden during the delay. On the last tick it draws only a plain line in the selected colour.
   * Before that it draws a line plus Bresenham-stepped dots from sprite 28, with frame 69 or 70
   * chosen by params[7]. Type 10 adds dots 2 px to each side.
   */
  public void drawBeam(SdkGraphics g) {
    if (this.params[6] > 0)
      return; 
    int x1 = this.params[1] + GameApp.viewMarginX - GameController.scrollX;
    int y1 = this.params[2] + GameApp.viewMarginY - GameController.scrollY;
    int x2 = this.params[3] + GameApp.viewMarginX - GameController.scrollX;
    int y2 = this.params[4] + GameApp.viewMarginY - GameController.scrollY;
    boolean first = (this.params[5] == 1);
    if (first && !isFinished())
      drawSprite(g); 
    int lineColor;
    int dotFrame;
    if (this.params[7] == 0) {
      lineColor = 3407871;
      dotFrame = 69;
    } else {
      lineColor = 16716544;
      dotFrame = 70;
    } 
    int lifetime = 0;
    switch (this.params[0]) {
      case 0:
      case 5:
        lifetime = 7;
        break;
      case 10:
        lifetime = 14;
        break;
    } 
    if (this.timer == lifetime - 1) {
      g.setColor(lineColor);
      g.drawLine(x1, y1, x2, y2);
      return;
    } 
    Sprite s = SpriteLoader.sprites[28];
    g.setColor(16777215);
    g.drawLine(x1, y1, x2, y2);
    // Steep lines swap x and y so the loop runs along the major axis, and the coordinates are
    // swapped back when each dot is drawn.
    boolean isSteep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
    if (isSteep) {
      int temp = x1;
      x1 = y1;
      y1 = temp;
      temp = x2;
      x2 = y2;
      y2 = temp;
    } 
    if (x1 > x2) {
      int temp = x1;
      x1 = x2;
      x2 = temp;
      temp = y1;
      y1 = y2;
      y2 = temp;
    } 
    int dx = x2 - x1;
    int dy = Math.abs(y2 - y1);
    int err = dx / 2;
    int ystep = (y1 < y2) ? 1 : -1;
    int yy = y1;
    // The end point is excluded. For example, from (0,0) to (4,2) the dots fall at (0,0), (1,0),
    // (2,1), (3,1), as err runs 2, 0, -2→2, 0.
    for (int i = x1; i < x2; i++) {
      if (isSteep) {
        s.drawFrame(dotFrame, yy, i, 0);
      } else {
        s.drawFrame(dotFrame, i, yy, 0);
      } 
      if (this.params[0] == 10) {
        if (isSteep) {
          s.drawFrame(dotFrame, yy, i + 2, 0);
          s.drawFrame(dotFrame, yy, i - 2, 0);
        } else {
          s.drawFrame(dotFrame, i - 2, yy, 0);
          s.drawFrame(dotFrame, i + 2, yy, 0);
        } 
      } 
      err -= dy;
      if (err < 0) {
        yy += ystep;
        err += dx;
      } 
    } 
  }
  
  /**
   * Stores the animation for updateSlash to start on its first tick. The hold flag makes
   * isFinished report the end of a single play.
   */
  public void initSlash(int sx, int sy, int anim) {
    this.posX = sx;
    this.posY = sy;
    this.params[0] = (short)anim;
    this.phase = 0;
    this.spriteIndex = 47;
    this.kind = 5;
    this._flags |= 0x800;
  }
  
  /**
   * Builds a type-107 trail of Manhattan/4 precomputed points, running from the target back toward
   * the source. Each point's life shrinks with its progress from the target, capped at 4. For
   * source 3 it also lifts the target 14 px and sets frames to 62 + progress. If no trail can be
   * allocated, the bolt removes itself.
   */
  public void initLightning(int source, int sx, int sy, int tx, int ty) {
    if (source == 3)
      ty -= 14; 
    this.params[0] = (short)source;
    this.params[1] = (short)sx;
    this.params[2] = (short)sy;
    this.params[3] = (short)tx;
    this.params[4] = (short)ty;
    GameEntity trail = World.allocateEntity(107);
    if (trail == null) {
      World.removeEntity(this);
      return;
    } 
    this.params[5] = trail.id;
    this.spriteIndex = 24;
    this.posX = tx;
    this.posY = ty;
    int dx = tx - sx;
    int dy = ty - sy;
    this.direction = directionFromDelta(dx, dy);
    int dist = (Math.abs(dx) + Math.abs(dy)) / 4;
    trail.params = new short[8 + 7 * dist];
    if (source == 3)
      trail.setParam(0, (short)1); 
    trail.setParam(1, (short)dist);
    trail.setParam(2, (short)0);
    trail.setParam(3, (short)tx);
    trail.setParam(4, (short)ty);
    trail.setParam(5, (short)0);
    trail.setParam(7, (short)0);
    if (source == 3)
      trail.setParam(6, (short)9); 
    trail.spriteIndex = 24;
    this.timer = 0;
    int vx = tx << 6;
    int vy = ty << 6;
    int wx = sx << 6;
    int wy = sy << 6;
    int wd = Math.abs(wx - vx) + Math.abs(wy - vy);
    // A zero length returns before any division. A length of at least 1 means wd is at least 256,
    // so astep is never 0.
    if (dist == 0)
      return; 
    int stepX = (wx - vx) / dist;
    int stepY = (wy - vy) / dist;
    int astep = wd / 9;
    // For example, from (0,0) to (40,0): dist 10, wd 2560, astep 284 and step -256. The point at x
    // 40 gets progress 0 and life 4, at x 12 progress 6 and life 3, and at x 4 progress 8 and life
    // 1.
    for (int j = 0; j < dist; j++) {
      int progress = (wd - (Math.abs(wx - vx) + Math.abs(wy - vy))) / astep;
      int life = 9 - progress;
      if (life > 4)
        life = 4; 
      trail.setTrailValue(j, 0, (short)life);
      trail.setTrailValue(j, 1, (short)(vx >> 6));
      trail.setTrailValue(j, 2, (short)(vy >> 6));
      trail.setTrailValue(j, 3, (short)0);
      trail.setTrailValue(j, 4, (short)0);
      if (source == 3)
        trail.setTrailValue(j, 5, (short)(62 + progress)); 
      trail.setTrailValue(j, 6, (short)0);
      vx += stepX;
      vy += stepY;
    } 
  }
  
  /**
   * Advances the bolt's trail each tick and removes both once the trail is done or was built with
   * no points.
   */
  public void updateLightning() {
    GameEntity trail = World.getEntity(this.params[5]);
    trail.updateTrail(this.posX, this.posY, 0);
    this.timer++;
    if (trail.isDone() || trail.getParam(1) == 0) {
      World.removeEntity(trail);
      World.removeEntity(this);
    } 
  }

  /**
   * The first tick starts the stored animation and the second plays it, removing the slash when it
   * finishes; drawSlash shows nothing until then.
   */
  public void updateSlash() {
    switch (this.phase) {
      case 0:
        setAnimation(this.params[0]);
        this.phase = 1;
        break;
      case 1:
        advanceFrame();
        if (isFinished())
          World.removeEntity(this); 
        break;
    } 
  }
  
  public void drawSlash(SdkGraphics g) {
    switch (this.phase) {
      case 0:
        break;
      case 1:
        drawSprite(g);
        break;
    } 
  }
  
  /**
   * For source 3, the head frame shows while the timer is below 3, and an impact frame is chosen
   * by the bolt's dominant screen direction. Because updateLightning increments the timer first,
   * the impact frame appears only at timer 2.
   */
  public void drawLightning(SdkGraphics g) {
    World.getEntity(this.params[5]).drawTrail(g);
    Sprite s = SpriteLoader.sprites[this.spriteIndex];
    if (this.params[0] == 3) {
      if (this.timer < 3)
        s.drawFrame(4 + this.direction, this.posX + GameApp.viewMarginX - GameController.scrollX, this.posY + GameApp.viewMarginY - GameController.scrollY, 0); 
      if (this.timer > 1 && this.timer < 3) {
        Sprite s2 = SpriteLoader.sprites[18];
        int x1 = this.params[1] + GameApp.viewMarginX - GameController.scrollX;
        int y1 = this.params[2] + GameApp.viewMarginY - GameController.scrollY;
        int x2 = this.params[3] + GameApp.viewMarginX - GameController.scrollX;
        int y2 = this.params[4] + GameApp.viewMarginY - GameController.scrollY;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int impactFrame;
        if (Math.abs(dx) > Math.abs(dy)) {
          if (dx > 0) {
            impactFrame = 24;
          } else {
            impactFrame = 26;
          } 
        } else if (dy > 0) {
          impactFrame = 25;
        } else {
          impactFrame = 23;
        } 
        s2.drawFrame(impactFrame, x2, y2, 0);
      } 
    } 
  }
  
  /**
   * Starts at the map edge nearest the target on each axis: for width 480, a targetX of 300 gives
   * 300/240×480 = 480, while 200 gives 0. The exit point lies 1500 px past the target. Params also
   * set speed 9, shell source 6, 3 ticks between shells, 5 shells, altitude 128, trigger radius
   * 256 and the trail id.
   */
  public void initAirstrike(int team, int targetX, int targetY) {
    this.kind = 6;
    this.spriteIndex = 25;
    this.params[7] = (short)team;
    this.posX = targetX / (TileMap.mapPixelWidth >> 1) * TileMap.mapPixelWidth;
    this.posY = targetY / (TileMap.mapPixelHeight >> 1) * TileMap.mapPixelHeight;
    int dx = targetX - this.posX;
    int dy = targetY - this.posY;
    int dist = Math.abs(dx) + Math.abs(dy);
    this.params[0] = (short)targetX;
    this.params[1] = (short)targetY;
    this.params[4] = (short)(this.posX + dx * 1500 / dist);
    this.params[5] = (short)(this.posY + dy * 1500 / dist);
    this.params[2] = (short)targetX;
    this.params[3] = (short)targetY;
    this.params[8] = 9;
    this.params[9] = 6;
    this.params[10] = 3;
    this.params[11] = 5;
    this.params[12] = 128;
    this.params[6] = 256;
    GameEntity trail = World.allocateEntity(107);
    if (trail != null)
      trail.initTrail((short)0, this.posX, this.posY, 128); 
    this.params[13] = (trail != null) ? trail.id : -1;
    this.params[14] = 0;
    this.params[15] = 0;
    this.phase = 0;
  }
  
  /**
   * Flies to the target, then retargets to the exit point, and removes itself on arriving more
   * than twice its speed away from the target. Within 256 of the target it drops one shell every
   * params[10] ticks until params[11] have fallen. Shells start at altitude and land within ±20 px
   * of the target, or straight below the aircraft for other sprites.
   */
  public void updateAirstrike() {
    advanceFrame();
    int result = moveTowardTarget(this.params[8], false);
    if (result == 0) {
      if (this.animIndex != 0 + this.direction) {
        setAnimation(0 + this.direction);
        this.params[14] = 0;
        this.params[15] = 0;
      } 
      if (this.params[13] != -1)
        World.getEntity(this.params[13]).updateTrail(this.posX + this.params[14], this.posY + this.params[15], this.params[12]); 
    } else if (result == 1) {
      if (Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY) > this.params[8] << 1) {
        World.removeEntity(this);
        return;
      } 
      this.params[0] = this.params[4];
      this.params[1] = this.params[5];
    } 
    if (this.phase == 0) {
      if (Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY) <= this.params[6]) {
        this.phase = 1;
        this.timer = 0;
      } 
    } else if (this.phase >= 1 && this.phase < 1 + this.params[11]) {
      this.timer++;
      if (this.timer >= this.params[10]) {
        this.phase++;
        this.timer = 0;
        int nDamage = World.getLevelStatByte(this.params[9], 0);
        GameEntity shell = World.allocateEntity(103);
        int x1;
        int y1;
        int x2;
        int y2;
        if (this.spriteIndex == 25) {
          x1 = this.posX;
          y1 = this.posY - this.params[12];
          x2 = this.params[2] + MathUtil.nextRandomRange(-20, 20);
          y2 = this.params[3] + MathUtil.nextRandomRange(-20, 20);
        } else {
          x1 = this.posX + MathUtil.nextRandomRange(-20, 20);
          y1 = this.posY - this.params[12];
          x2 = x1;
          y2 = this.posY + MathUtil.nextRandomRange(-20, 20);
        } 
        if (shell != null)
          shell.initProjectile(this.params[9], this.params[7], x1, y1, x2, y2, -1, nDamage, getPackedPosition()); 
      } 
    } 
  }
  
  /**
   * Draws a frame from sprite 4 at ground level, then the main sprite raised by the altitude by
   * shifting posY during drawSprite.
   */
  public void drawAirstrike(SdkGraphics g) {
    Sprite s = SpriteLoader.sprites[4];
    if (this.spriteIndex == 25) {
      s.drawFrame(11 + this.direction, GameApp.viewMarginX + this.posX - GameController.scrollX, GameApp.viewMarginY + this.posY - GameController.scrollY, 0);
    } else {
      s.drawFrame(19 + this.direction, GameApp.viewMarginX + this.posX - GameController.scrollX, GameApp.viewMarginY + this.posY - GameController.scrollY, 0);
    } 
    int nPosY = this.posY;
    this.posY -= this.params[12];
    drawSprite(g);
    this.posY = nPosY;
  }
  
  /**
   * params[0] is the mine's step and params[1] its owner team.
   */
  public void initMine(int owner, int posX, int posY) {
    this.kind = 2;
    this.posX = posX;
    this.posY = posY;
    this.params[1] = (short)owner;
    this.params[0] = 0;
  }

  /**
   * The first tick starts the animation. After that, every unit in slots 0–63 of another team
   * within power stat (5,4) takes the mine's damage in the same tick, and then the mine explodes
   * and is removed.
   */
  public void updateMine() {
    switch (this.params[0]) {
      case 0:
        this.timer = 0;
        this.spriteIndex = 28;
        setAnimation(7);
        this.params[0] = 1;
        break;
      case 1: {
        advanceFrame();
        int ox = this.posX;
        int oy = this.posY;
        int range = World.getPowerStat(5, 4);
        int power = World.getPowerStat(5, 5);
        int damageType = World.getPowerStat(5, 3);
        boolean flag = false;
        for (int i = 0; i < 64; i++) {
          if (World.entityActive[i] == 1 && ((Unit)World.entities[i]).team != this.params[1] && Math.abs(World.entities[i].posX - ox) + Math.abs(World.entities[i].posY - oy) < range) {
            flag = true;
            World.entities[i].applyDamage(power, damageType, getPackedPosition());
          } 
        } 
        if (flag) {
          spawnExplosion(1, 0, true, 0, 0, 0);
          World.removeEntity(this);
        } 
        break;
      }
    } 
  }
  
  /**
   * An armed mine is visible only when owned by team 0.
   */
  public void drawMine(SdkGraphics g) {
    switch (this.params[0]) {
      case 2:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
      case 1:
        if (this.params[1] == 0 && this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }
  
  private void initBanner(int posX, int posY) {
    this.score = 0;
    this.kind = 2;
    this.animIndex = 0;
    this.phase = 0;
    this.spriteIndex = 28;
    this.posX = posX;
    this.posY = posY;
  }
  
  private void updateBanner() {
    switch (this.phase) {
      case 0:
        setAnimation(12);
        this.phase = 1;
        break;
      case 1:
        advanceFrame();
        break;
    } 
  }
  
  private void drawBanner(SdkGraphics g) {
    switch (this.phase) {
      case 0:
        break;
      case 1:
        drawSprite(g);
        break;
    } 
  }
  
  /**
   * Modes 0 and 3 pick their animation from owner, level variant and level sub. Mode 2 uses sprite
   * 45. Mode 1 spawns a marker with no expiry and a banner, storing their packed refs in state so
   * a capture can remove them. A neutral owner falls through to resetAnimation.
   */
  private void initCapturePoint() {
    this.params[4] = 0;
    this.score = 0;
    this.kind = 3;
    this.animIndex = 0;
    if (this.params[0] == 0 || this.params[0] == 3) {
      this.spriteIndex = 39;
      if (this.params[0] == 0) {
        if (this.params[1] == 0 && World.levelVariant == 0) {
          setAnimation(6);
        } else if (this.params[1] == 0 && World.levelVariant == 1) {
          setAnimation(20);
        } else if (this.params[1] == 1 && World.levelSub == 0) {
          if (World.levelVariant == World.levelSub) {
            setAnimation(13);
          } else {
            setAnimation(6);
          } 
        } else if (this.params[1] == 1 && World.levelSub == 1) {
          if (World.levelVariant == World.levelSub) {
            setAnimation(27);
          } else {
            setAnimation(20);
          } 
        } else if (this.params[1] == 1 && World.levelSub == 0) {
          if (World.levelVariant == World.levelSub) {
            setAnimation(13);
          } else {
            setAnimation(6);
          } 
        } 
        this._flags &= 0xFFFFF7FF;
        resetAnimation();
      } else {
        if (this.params[1] == 0 && World.levelVariant == 0) {
          setAnimation(32);
        } else if (this.params[1] == 0 && World.levelVariant == 1) {
          setAnimation(40);
        } else if (this.params[1] == 1 && World.levelSub == 0) {
          if (World.levelVariant == World.levelSub) {
            setAnimation(36);
          } else {
            setAnimation(32);
          } 
        } else if (this.params[1] == 1 && World.levelSub == 1) {
          if (World.levelVariant == World.levelSub) {
            setAnimation(44);
          } else {
            setAnimation(40);
          } 
        } 
        this._flags &= 0xFFFFF7FF;
        resetAnimation();
      } 
    } else if (this.params[0] == 2) {
      this.spriteIndex = 45;
    } else if (this.params[0] == 1) {
      this.spriteIndex = 0;
      GameEntity marker = World.allocateEntity(121);
      marker.initCountdownMarker(null, -1, this.posX - 3, this.posY - 56);
      this.state[0] = marker.getPackedPosition();
      GameEntity banner = World.allocateEntity(124);
      banner.initBanner(this.posX, this.posY);
      this.state[1] = banner.getPackedPosition();
    } 
    this.params[6] = 0;
  }
  
  /**
   * Adds this point to World's counts by mode and owner; modes 0 and 3 also grow the radar map.
   */
  private void registerCapturePoint() {
    resetAnimation();
    World.incrementCount(13, this.params[0], this.params[1]);
    if (this.params[0] == 3 || this.params[0] == 0)
      HudRenderer.radarMapSize++; 
  }
  
  /**
   * Uses MathUtil.approxDistance rather than the Manhattan distance used elsewhere.
   */
  public boolean isWithinRange(GameEntity gameEntity, int dist) {
    return dist >= MathUtil.approxDistance(gameEntity.posX - this.posX, gameEntity.posY - this.posY);
  }
  
  /**
   * Modes 0 and 3 are contested by live units within approximate distance 100. The first counted
   * unit's team becomes the candidate, and a second team makes it contested (2). A candidate other
   * than the owner gains one point per counted unit each tick and captures at 150. For example, 3
   * units take 50 ticks. Income then depends on the mode.
   */
  private void updateCapturePoint() {
    advanceFrame();
    short owner = this.params[1];
    Unit boss = null;
    if (this.params[0] == 0 || this.params[0] == 3) {
      short nTarget = 2;
      short nTargetCount = 0;
      for (int i = 0; i < 64; i++) {
        if (World.entityActive[i] != 1 || !isWithinRange(World.entities[i], 100) || ((Unit)World.entities[i]).health <= 0)
          continue; 
        Unit source = (Unit)World.entities[i];
        if (source.type2 == 7 && source.channelTicks >= 16) {
          source.onHit(11);
          source.channelTicks = 0;
        } 
        if (source.type2 == 9)
          boss = (Unit)World.entities[i]; 
        // Enraged channelling units and team 3 are not counted. Type 7 units that have channelled
        // long enough are hit with 11 and their channel reset.
        if (source.enraged && source.channelTicks >= 16 || source.team == 3)
          continue; 
        nTargetCount++;
        if (nTarget != ((Unit)World.entities[i]).team && nTarget == 2) {
          nTarget = (short)((Unit)World.entities[i]).team;
          continue;
        } 
        if (nTarget == ((Unit)World.entities[i]).team || nTarget == 2)
          continue; 
        nTarget = 2;
        break;
      } 
      if (nTarget != owner) {
        if (nTarget != 2) {
          if (this.params[5] != nTarget) {
            this.params[5] = nTarget;
            this.score = 0;
          } 
          this.score += nTargetCount;
          if (this.score >= 150)
            if (this.params[0] == 0) {
              this.score = 0;
              this.params[1] = nTarget;
              if (nTarget == 0 && World.levelVariant == 0) {
                setAnimation(6);
              } else if (nTarget == 0 && World.levelVariant == 1) {
                setAnimation(20);
              } else if (nTarget == 1 && World.levelSub == 0) {
                if (World.levelVariant == World.levelSub) {
                  setAnimation(13);
                } else {
                  setAnimation(6);
                } 
              } else if (nTarget == 1 && World.levelSub == 1) {
                if (World.levelVariant == World.levelSub) {
                  setAnimation(27);
                } else {
                  setAnimation(20);
                } 
              } 
              this._flags &= 0xFFFFF7FF;
              resetAnimation();
            } else {
              this.score = 0;
              this.params[1] = nTarget;
              if (nTarget == 0 && World.levelVariant == 0) {
                setAnimation(32);
              } else if (nTarget == 0 && World.levelVariant == 1) {
                setAnimation(40);
              } else if (nTarget == 1 && World.levelSub == 0) {
                if (World.levelVariant == World.levelSub) {
                  setAnimation(36);
                } else {
                  setAnimation(32);
                } 
              } else if (World.levelVariant == World.levelSub) {
                setAnimation(44);
              } else {
                setAnimation(40);
              } 
              this._flags &= 0xFFFFF7FF;
              resetAnimation();
            }  
        } else {
          this.score = 0;
          this.params[5] = 2;
          resetAnimation();
        } 
      } else {
        this.score = 0;
        this.params[5] = 2;
        resetAnimation();
      } 
    } 
    // owner was read at the start, so a point captured this tick pays out only from the next tick.
    if (owner == 2)
      return; 
    switch (this.params[0]) {
      case 0:
        // Timers start at 0, so income is paid on the first owned tick. After that, payment comes
        // every 140 ticks: either 100 health to a damaged boss when hint bit 0x200000 is set, or
        // 300 credits to the owner.
        this.timer--;
        if (this.timer <= 0) {
          this.timer = 140;
          if ((World.hintMask & 0x200000) != 0 && boss != null && boss.health != boss.maxHealth) {
            SharedState.logValue("Adding life");
            boss.health = (boss.health + 100 <= boss.maxHealth) ? (short)(boss.health + 100) : boss.maxHealth;
            World.showPopupFull(50, 0, boss.posX, boss.posY, 40, 91, 33, boss.getPackedPosition());
          } else if (owner == 0) {
            World.playerCredits += 300;
            World.showPopup(-1, 0, this.posX, this.posY, 60, 856, 33);
          } else if (owner == 1) {
            World.aiCredits += 300;
          } 
        } 
        break;
      case 3:
        // Mode 3 raises the owner's unit cap every 200 ticks and plays an effect at tick 33 of
        // each countdown.
        if (this.spawnTimer == 33) {
          GameEntity effect = World.allocateEntity(2);
          if (effect != null)
            effect.initEffect(this.posX + 5, this.posY - 20, 39, 47, 512, 4, -1, 0); 
        } 
        this.spawnTimer--;
        if (this.spawnTimer <= 0) {
          this.spawnTimer = 200;
          if (owner == 0) {
            World.playerUnitCap++;
            World.showPopup(-1, 0, this.posX, this.posY - 50, 40, 868, 33);
          } else if (owner == 1) {
            World.aiUnitCap++;
          } 
        } 
        break;
      case 1:
        if (this.params[6] == 0) {
          setAnimation(0);
          this.params[6] = 1;
        } 
        // A destroyed mode 1 structure turns neutral. Units within 200 that carry an effect switch
        // to team 0 and lose it, and if any did, the marker and banner are removed too.
        if (this.params[1] != 2 && this.params[3] <= 0) {
          this.params[1] = 2;
          boolean captured = false;
          for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1 && isWithinRange(World.entities[i], 200) && ((Unit)World.entities[i]).hasEffect) {
              Unit source = (Unit)World.entities[i];
              source.setTeam(0);
              source.hasEffect = false;
              World.removeEntityById(source.effectId);
              captured = true;
            } 
          } 
          if (captured) {
            World.removeEntityById(this.state[0]);
            World.removeEntityById(this.state[1]);
          } 
          setAnimation(1);
        } 
        break;
    } 
  }
  
  /**
   * Clears the selection flag when the selected entity is gone or has a different generation. A
   * capture bar shows while team 0, or a revealed team 1, is capturing. A health bar shows for
   * selected live points of modes 1 and 2. Modes 0 and 3 clear the flag on every draw.
   */
  private void drawCapturePoint(SdkGraphics g) {
    drawSprite(g);
    if (this.params[4] == 1) {
      GameEntity selected = World.findEntityById(PlayerController.targetIndex);
      if (selected != null) {
        if (selected.generation != this.generation)
          this.params[4] = 0; 
      } else {
        this.params[4] = 0;
      } 
    } 
    if ((this.params[0] == 0 || this.params[0] == 3) && (this.params[5] == 0 || (this.params[5] == 1 && 
      World.getRevealedPercent(getBounds()) >= 40)))
      drawCaptureBar(g, 150); 
    if (this.params[0] != 0 && this.params[0] != 3 && this.params[4] != 0 && this.params[3] > 0)
      drawHealthBar(g); 
    if (this.params[0] == 0 || this.params[0] == 3)
      this.params[4] = 0; 
  }
  
  /**
   * The bar is 72 px wide and drawn 5 px above bounds element 1; for example, health 30 of 120
   * fills 18 px. The fill colour is chosen by owner, and a neutral owner gets a different outline.
   */
  public void drawHealthBar(SdkGraphics g) {
    int[] nBounds = getCurrentFrameBounds();
    short owner = this.params[1];
    short maxHealth = this.params[2];
    short health = this.params[3];
    int x2 = this.posX - 36 - GameController.scrollX + GameApp.viewMarginX;
    int barY = nBounds[1] - 4 - 1 - GameController.scrollY + GameApp.viewMarginY;
    if (this.params[0] == 1) {}
    int barColor = 16776960;
    if (owner == 0) {
      barColor = 65280;
    } else if (owner == 1) {
      barColor = 16711680;
    } 
    g.setColor(barColor);
    if (maxHealth != 0)
      g.fillRect(x2, barY, health * 72 / maxHealth, 4); 
    if (owner == 2)
      barColor = 16566528; 
    g.setColor(barColor);
    g.drawRect(x2, barY, 72, 4);
  }
  
  /**
   * Fill is score × 72 / total: with a score of 75 out of 150 it fills 36 px of the 8 px tall bar.
   */
  public void drawCaptureBar(SdkGraphics g, int totalCapture) {
    int[] nBounds = getCurrentFrameBounds();
    int x1 = this.posX - 36 - GameController.scrollX + GameApp.viewMarginX;
    int barY = nBounds[1] - 4 - 1 - GameController.scrollY + GameApp.viewMarginY;
    int barColorCapture = 65280;
    g.setColor(16777215);
    g.fillRect(x1, barY, this.score * 72 / totalCapture, 8);
    g.setColor(barColorCapture);
    g.drawRect(x1, barY, 72, 8);
  }
  
  /**
   * Only neutral points change animation: 0 in general, 29 in mode 3.
   */
  private void resetAnimation() {
    if (this.params[1] == 2) {
      setAnimation(0);
      if (this.params[0] == 3)
        setAnimation(29); 
    } 
  }

  /**
   * Modes 0 and 3 are immune. Damage is scaled by column 4 of Unit.DAMAGE_TABLE over 64, so amount
   * 100 with a factor of 32 gives 50. Mode 2 health is not floored at 0, unlike the other modes.
   */
  public void takeHit(int amount, int damageType, int sourceRef) {
    if (this.params[0] == 0 || this.params[0] == 3)
      return; 
    int dmg = amount * Unit.DAMAGE_TABLE[damageType][4] >> 6;
    short health = this.params[3];
    int newHealth;
    if (this.params[0] == 2) {
      // Only the first threshold crossed, tested from 75% down, changes the look. For example,
      // with a maximum of 200, a hit taking health from 160 to 40 shows damage animation 1 rather
      // than 3.
      if (health > this.params[2] * 3 / 4 && health - dmg < this.params[2] * 3 / 4) {
        newHealth = health - dmg;
        setAnimation(1);
        spawnExplosion(5, 25, true, 0, 0, 0);
      } else if (health > this.params[2] * 2 / 4 && health - dmg < this.params[2] * 2 / 4) {
        newHealth = health - dmg;
        setAnimation(2);
        spawnExplosion(5, 25, true, 0, 0, 0);
      } else if (health > this.params[2] * 1 / 4 && health - dmg < this.params[2] * 1 / 4) {
        newHealth = health - dmg;
        setAnimation(3);
        spawnExplosion(5, 25, true, 0, 0, 0);
      } else if (health - dmg < 1) {
        newHealth = health - dmg;
        setAnimation(4);
        spawnExplosion(5, 25, true, 0, 0, 0);
        World.addMapObject(this.posX, this.posY, 2, 9, 0, 1);
      } else {
        newHealth = health - dmg;
      } 
    } else {
      newHealth = health - dmg;
      if (newHealth <= 0) {
        newHealth = 0;
        SharedState.logValue("Creating the explosion");
        spawnExplosion(1, 0, true, 0, 0, 0);
        if (this.params[0] == 1)
          World.addMapObject(this.posX, this.posY, 2, 10, 0, 1); 
      } 
    } 
    this.params[3] = (short)newHealth;
  }
  
  /**
   * State layout shared by falling effects: [0] step, [1] counter, [2] drop y starting 400 above,
   * [3] fall speed 4, [4] an extra value. These types need the 6-element state that setType
   * allocates.
   */
  public void initMeteor(int team, int posX, int posY) {
    this.kind = 5;
    this.posX = posX;
    this.posY = posY;
    this.timer = 0;
    this.state[0] = 0;
    this.state[1] = 0;
    this.state[2] = this.posY - 400;
    this.state[3] = 4;
    this.state[4] = 4;
  }
  
  /**
   * Starts 400 px above the landing y stored in state[2]; updateFreeze drops the effect 10 px per
   * tick, reaching it in 40 ticks.
   */
  public void initDrop(int team, int posX, int landingY) {
    this.kind = 5;
    this.posX = posX;
    this.posY = landingY - 400;
    this.state[0] = 0;
    this.state[1] = 0;
    this.state[2] = landingY;
    this.state[3] = 4;
    this.state[4] = 4;
  }
  
  /**
   * A duration of -1 means updateMarker never counts it down.
   */
  public void initCountdownMarker(Unit unit, int duration, int posX, int posY) {
    this.kind = 5;
    this.posX = posX;
    this.posY = posY;
    this.state[0] = 0;
    this.state[1] = duration;
  }
  
  /**
   * The wait before detonation comes from power stat (14,6), and the attacker's team is kept in
   * state[4] so updateShock can spare it.
   */
  public void initShock(int attackerTeam, int posX, int posY) {
    this.kind = 5;
    this.posX = posX;
    this.posY = posY;
    this.state[0] = 0;
    this.state[1] = World.getPowerStat(14, 6);
    this.state[2] = 0;
    this.state[3] = 0;
    this.state[4] = attackerTeam;
  }
  
  /**
   * Setting state[0] to 1 skips the setup step, so drawStun shows it at once. The hold flag lets
   * updateStun remove it after one play.
   */
  public void initStunMarker(Unit attacker, int damage, int posX, int posY) {
    this.state[0] = 1;
    this.kind = 5;
    this.posX = posX;
    this.posY = posY;
    this.spriteIndex = 10;
    setAnimation(3);
    this._flags |= 0x800;
  }
  
  /**
   * Flags are set before setAnimation so its clearing of the reached-end bit applies to the new
   * flags.
   */
  public void initAnimated(int posX, int posY, int spriteIndex, int animIndex, int flags, int kind) {
    this.posX = posX;
    this.posY = posY;
    this.spriteIndex = spriteIndex;
    this._flags = flags;
    this.kind = kind;
    setAnimation(animIndex);
  }

  /**
   * Four steps in state[0]: setup; then play the held animation and stamp a crater map object,
   * chosen by tile bank, and mark its tiles dirty. Next the object shakes the screen at tick 6.
   * Its last step applies two damage rings, from power stats (2,3..5) and (2,7..9), on its first
   * tick, then it is removed at tick 8. Mode 1 capture points are spared.
   */
  private void updateNuke() {
    switch (this.state[0]) {
      case 0:
        this.spriteIndex = 28;
        setAnimation(0);
        this._flags |= 0x800;
        this.state[0] = 1;
        break;
      case 1:
        advanceFrame();
        if (isFinished()) {
          int nSprite;
          int nFrame;
          if (TileMap.tileBank == 30) {
            nSprite = 33;
            nFrame = 2;
          } else {
            nSprite = 34;
            nFrame = 22;
          } 
          World.addMapObject(this.posX, this.posY, nSprite, nFrame, 64, 2);
          SpriteLoader.sprites[nSprite].renderToBuffer(nFrame, this.posX, this.posY, 0);
          TileMap.markDirty(Sprite.bounds);
          setAnimation(1);
          this.state[0] = 2;
          this.timer = 0;
        } 
        break;
      case 2:
        this.timer++;
        if (this.timer < 6)
          MathUtil.configureMoveBar(true, 1, false); 
        if (this.timer == 6) {
          MathUtil.configureMoveBar(false, 10, false);
          GameController.startShake(14);
        } 
        advanceFrame();
        if (isFinished()) {
          setAnimation(12);
          this.state[0] = 3;
          this.timer = 0;
          this._flags &= 0xFFFFF7FF;
        } 
        break;
      case 3:
        if (this.timer == 0) {
          int ox = this.posX;
          int oy = this.posY;
          int range = World.getPowerStat(2, 4);
          int power = World.getPowerStat(2, 5);
          int damageType = World.getPowerStat(2, 3);
          for (int idx = 0; idx < 454; idx++) {
            if (World.entityActive[idx] == 1 && Math.abs(World.entities[idx].posX - ox) + Math.abs(World.entities[idx].posY - oy) < range && (World.entities[idx].type != 13 || World.entities[idx].params[0] != 1))
              World.entities[idx].applyDamage(power, damageType, getPackedPosition()); 
          } 
          ox = this.posX;
          oy = this.posY;
          range = World.getPowerStat(2, 8);
          power = World.getPowerStat(2, 9);
          damageType = World.getPowerStat(2, 7);
          for (int idx = 0; idx < 454; idx++) {
            if (World.entityActive[idx] == 1 && Math.abs(World.entities[idx].posX - ox) + Math.abs(World.entities[idx].posY - oy) < range && (World.entities[idx].type != 13 || World.entities[idx].params[0] != 1))
              World.entities[idx].applyDamage(power, damageType, getPackedPosition()); 
          } 
        } 
        this.timer++;
        advanceFrame();
        if (this.timer == 8)
          World.removeEntity(this); 
        break;
    } 
  }
  
  private void drawNuke(SdkGraphics g) {
    switch (this.state[0]) {
      case 1:
      case 2:
      case 3:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }

  /**
   * The countdown runs before the switch, so a duration of 5 is removed on the 5th update.
   */
  private void updateMarker() {
    int state = this.state[0];
    if (this.state[1] != -1)
      this.state[1] = this.state[1] - 1; 
    switch (state) {
      case 0:
        this.spriteIndex = 28;
        setAnimation(4);
        this.state[0] = 1;
        break;
      case 1:
        advanceFrame();
        if (this.state[1] == 0)
          World.removeEntity(this); 
        break;
    } 
  }

  /**
   * Falls 10 px per tick to the landing y, then plays its impact animation. When that finishes,
   * live units within range, excluding flag 0x10 and type2 11–14, are disabled for the power
   * stat's ticks and marked.
   */
  private void updateFreeze() {
    switch (this.state[0]) {
      case 0:
        this.spriteIndex = 28;
        setAnimation(6);
        this._flags |= 0x800;
        this.state[0] = 1;
        break;
      case 1:
        advanceFrame();
        if (this.posY < this.state[2]) {
          this.posY += 10;
          break;
        } 
        this.posY = this.state[2];
        setAnimation(3);
        this.state[0] = 2;
        break;
      case 2:
        advanceFrame();
        if (isFinished()) {
          int ox = this.posX;
          int oy = this.posY;
          int range = World.getPowerStat(3, 4);
          int damage = World.getPowerStat(3, 5);
          for (int idx = 0; idx < 454; idx++) {
            if (World.entityActive[idx] == 1 && World.entities[idx].type == 5 && ((Unit)World.entities[idx]).health > 0 && (((Unit)World.entities[idx])._flags & 0x10) == 0 && (((Unit)World.entities[idx]).type2 < 11 || ((Unit)World.entities[idx]).type2 > 14) && Math.abs(World.entities[idx].posX - ox) + Math.abs(World.entities[idx].posY - oy) < range) {
              Unit unit = (Unit)World.entities[idx];
              unit.disableTicks = damage;
              GameEntity marker = World.allocateEntity(121);
              int[] pos = unit.getSpriteFrame(3, 0);
              if (marker != null)
                marker.initCountdownMarker(unit, damage, pos[0], pos[1]);
            } 
          } 
          World.removeEntity(this);
        } 
        break;
    } 
  }
  
  private void drawFreeze(SdkGraphics g) {
    switch (this.state[0]) {
      case 1:
      case 2:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }

  private void drawMarker(SdkGraphics g) {
    switch (this.state[0]) {
      case 1:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }

  private void updateStun() {
    advanceFrame();
    if (isFinished())
      World.removeEntity(this); 
  }

  /**
   * Waits state[1] ticks, plays the strike animation, then damages units in slots 0–63 not on
   * state[4]'s team and puts a stun marker on each.
   */
  private void updateShock() {
    switch (this.state[0]) {
      case 0:
        this.spriteIndex = 28;
        setAnimation(2);
        this.state[0] = 1;
        break;
      case 1:
        advanceFrame();
        if (this.state[1] > 0) {
          this.state[1] = this.state[1] - 1;
          break;
        } 
        setAnimation(3);
        this.state[0] = 2;
        break;
      case 2:
        advanceFrame();
        if (isFinished()) {
          int ox = this.posX;
          int oy = this.posY;
          int range = World.getPowerStat(14, 4);
          int power = World.getPowerStat(14, 5);
          int damageType = World.getPowerStat(14, 3);
          for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1 && World.entities[i].type == 5 && ((Unit)World.entities[i]).team != this.state[4] && Math.abs(World.entities[i].posX - ox) + Math.abs(World.entities[i].posY - oy) < range) {
              Unit unit = (Unit)World.entities[i];
              unit.applyDamage(power, damageType, getPackedPosition());
              GameEntity stun = World.allocateEntity(127);
              if (stun != null)
                stun.initStunMarker(unit, power, unit.posX, unit.posY);
            } 
          } 
          World.removeEntity(this);
        } 
        break;
    } 
  }
  
  private void drawShock(SdkGraphics g) {
    switch (this.state[0]) {
      case 1:
      case 2:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }

  private void drawStun(SdkGraphics g) {
    switch (this.state[0]) {
      case 1:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }
  
  /**
   * Does nothing here; projectiles and attacks call it after a hit.
   */
  protected void onStruck(int param1, int param2, int param3, int param4, int param5, boolean param6) {}
  
  /**
   * Attach type 4 reads the Unit's turret sprite, animation, frame and draw position, so it needs
   * a type 5 instance.
   */
  public int[] getSpriteFrame(int type, int occurrence) {
    if (type != 4)
      return findAttachPoint(type, this.spriteIndex, this.animIndex, this.frameIndex, this.posX, this.posY, occurrence); 
    Unit unit = (Unit)this;
    return findAttachPoint(type, unit.turretSprite, unit.turretAnim, unit.turretFrame, unit.drawX, unit.drawY, occurrence);
  }
  
  // Returns the position of the n-th frame part of the given kind, or the base position with -1.
  public int[] findAttachPoint(int type, int index, int anim, int frame, int posX, int posY, int occurrence) {
    Sprite s = SpriteLoader.sprites[index];
    // The animation table maps the frame to a frame id whose parts run from frameStart[id] to
    // frameStart[id + 1].
    int frameId = s.indexData[s.animStart[anim] + frame] & 0xFF;
    int jMax = s.frameStart[frameId + 1] - s.frameStart[frameId];
    int found = 0;
    for (int j = 0; j < jMax; j++) {
      int part = s.frameStart[frameId] + j;
      // Returns the zero-based occurrence-th matching part. For occurrence 1, the first match
      // fails 1 ≤ 0 and the second passes 1 ≤ 1.
      if (type == (s.partImage[part] & 0xFF) && occurrence <= found++)
        return new int[] { posX + s.partX[part], posY + s.partY[part], 1 }; 
    } 
    int[] result = new int[3];
    result[0] = posX;
    result[1] = posY;
    result[2] = -1;
    return result;
  }
  
  /**
   * Same layout as initMeteor: the bomb starts 400 px above the target, and updateBomb drops it in
   * state[2].
   */
  public void initBomb(int targetUnitId, int targetX, int targetY) {
    this.kind = 5;
    this.posX = targetX;
    this.posY = targetY;
    this.state[0] = 0;
    this.state[1] = 0;
    this.state[2] = this.posY - 400;
    this.state[3] = 4;
    this.state[4] = 4;
  }
  
  /**
   * The fall speed grows by 1 each tick up to 32, so 4 + 5 + … + 28 = 400 lands it in 25 ticks.
   * Then the explosion animation plays, vibrating every tick when enabled. On finish it deals one
   * burst. Lingering damage follows every stat (10,10) + 1 ticks until the counter passes stat
   * (10,6).
   */
  private void updateBomb() {
    switch (this.state[0]) {
      case 0:
        this.state[2] = this.state[2] + this.state[3];
        if (this.state[2] >= this.posY) {
          this.state[0] = 1;
          this.state[2] = this.posY;
          this.spriteIndex = 55;
          setAnimation(0);
          this._flags |= 0x800;
          break;
        } 
        this.state[3] = this.state[3] + 1;
        if (this.state[3] > 32)
          this.state[3] = 32; 
        break;
      case 1:
        if (this.frameIndex == 3)
          MathUtil.configureMoveBar(true, 5, false); 
        if (this.frameIndex == 9)
          MathUtil.configureMoveBar(false, 8, false); 
        advanceFrame();
        if (GameApp.autoSaveEnabled && World.mode == 0)
          GameApp.soundPlayer.vibrate(1000); 
        if (isFinished()) {
          int ox = this.posX;
          int oy = this.posY;
          int range = World.getPowerStat(10, 4);
          int power = World.getPowerStat(10, 5);
          int damageType = World.getPowerStat(10, 3);
          for (int i = 0; i < 454; i++) {
            if (World.entityActive[i] == 1 && Math.abs(World.entities[i].posX - ox) + Math.abs(World.entities[i].posY - oy) < range && (World.entities[i].type != 13 || World.entities[i].params[0] != 1))
              World.entities[i].applyDamage(power, damageType, getPackedPosition()); 
          } 
          this.spriteIndex = -1;
          this.state[0] = 2;
          this.timer = 0;
          this.state[4] = -1;
        } 
        break;
      case 2:
        this.timer++;
        if (this.timer > World.getPowerStat(10, 10)) {
          int ox = this.posX;
          int oy = this.posY;
          int range = World.getPowerStat(10, 8);
          int power = World.getPowerStat(10, 9);
          int damageType = World.getPowerStat(10, 7);
          for (int i = 0; i < 454; i++) {
            if (World.entityActive[i] == 1 && Math.abs(World.entities[i].posX - ox) + Math.abs(World.entities[i].posY - oy) < range && (World.entities[i].type != 13 || World.entities[i].params[0] != 1))
              World.entities[i].applyDamage(power, damageType, getPackedPosition()); 
          } 
          this.timer = 0;
        } 
        this.state[1] = this.state[1] + 1;
        if (this.state[1] > World.getPowerStat(10, 6))
          World.removeEntity(this); 
        break;
    } 
  }
  
  /**
   * While falling, only frame 0 of sprite 55 is drawn at the drop height in state[2].
   */
  private void drawBomb(SdkGraphics g) {
    switch (this.state[0]) {
      case 0: {
        int py = this.state[2];
        int px = this.posX;
        int drawX = GameApp.viewMarginX + px - GameController.scrollX;
        int drawY = GameApp.viewMarginY + py - GameController.scrollY;
        SpriteLoader.sprites[55].drawFrame(0, drawX, drawY, 0);
        break;
      }
      case 1:
        if (this.spriteIndex >= 0)
          drawSprite(g); 
        break;
    } 
  }
}
