package com.ea.game;

/**
 * Places a one-off animated effect in the world for a script: x, y, sprite, animation, flags
 * and kind, as ScriptOpcodes.spawnEffect does. The animation starts at once (no delay). When
 * every entity slot is taken, the effect is dropped.
 */
public class EffectSpawner {

    static void spawn(int x, int y, int sprite, int anim, int flags, int kind) {
        GameEntity effect = World.allocateEntity(2);
        if (effect != null) {
            effect.initEffect(x, y, sprite, anim, flags, kind, -1, 0);
        }
    }
}
