package com.ea.game;

import com.ea.sdk.ResourceStream;

/**
 * Readers for the route records of a level file. Record 101 starts a route: s16 id, u8 node
 * count. Record 102 is one node of it: s16 route id, s16 x, s16 y. No part of the game follows
 * routes, so the readers only step over the record and keep the stream in line with the next one.
 */
public class Routes {

    static void readRoute(ResourceStream stream) {
        stream.readShort();
        stream.read();
    }

    static void readRouteNode(ResourceStream stream) {
        stream.readShort();
        stream.readShort();
        stream.readShort();
    }
}
