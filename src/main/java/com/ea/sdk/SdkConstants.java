/*
 * Holds fixed values as static methods with no state, each returning one literal, so every call
 * gives the same result.
 */
package com.ea.sdk;

public class SdkConstants
{
    /**
     * The height of 360 pairs with getScreenWidth's 480, a 4:3 landscape size.
     */
    public static final int getScreenHeight()
    {
        return 360;
    }
    
    public static final int getScreenWidth()
    {
        return 480;
    }
    
    public static final int getOne()
    {
        return 1;
    }
    
    public static final int getSix()
    {
        return 6;
    }
    
    public static final int getTwo()
    {
        return 2;
    }
    
    public static final int getFive()
    {
        return 5;
    }
    
    public static final int getMinusNine()
    {
        return -9;
    }
    
    public static final int getMinusSix()
    {
        return -6;
    }
    
    public static final int getMinusSeven()
    {
        return -7;
    }
    
    public static final int getMinusEightyEight()
    {
        return -88;
    }
    
    public static final int getZero()
    {
        return 0;
    }
    
    /**
     * Unlike the int getters, getTen returns a byte, so a byte field can take it without a cast.
     */
    public static final byte getTen()
    {
        return 10;
    }
    
    public static final int getHundred()
    {
        return 100;
    }
    
    /**
     * Both isDisabled and areSoftKeysSwapped return false, so any branch that needs either of them
     * to be true never runs.
     */
    public static final boolean isDisabled()
    {
        return false;
    }
    
    /**
     * Both getOneAlt and getOneAltB return the same value as getOne.
     */
    public static final int getOneAlt()
    {
        return 1;
    }

    public static final int getOneAltB()
    {
        return 1;
    }

    public static final boolean areSoftKeysSwapped()
    {
        return false;
    }
}
