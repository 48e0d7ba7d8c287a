/*
 * Holds fixed switches as static methods, each returning one literal. Because isDebugMode returns
 * false, the debug logging in SdkSound and SdkString is skipped.
 */
package com.ea.sdk;

public class SdkFlags
{
    /**
     * Returning true would turn on the log messages and the bounds and overflow warnings in
     * SdkString and SdkSound.
     */
    public static final boolean isDebugMode()
    {
        return false;
    }
    
    public static final int getModeZero()
    {
        return 0;
    }
    
    public static final boolean isSdkEnabled()
    {
        return true;
    }
    
    public static final boolean isLogEnabled()
    {
        return false;
    }
    
    public static final boolean isTraceEnabled()
    {
        return false;
    }
    
    public static final boolean isStrictMode()
    {
        return true;
    }
    
    public static final int getModeSeven()
    {
        return 7;
    }
    
    /**
     * Unlike getModeZero and getModeSeven, the getters getSix and getEight return bytes.
     */
    public static final byte getSix()
    {
        return 6;
    }
    
    public static final byte getEight()
    {
        return 8;
    }
    
    public static final boolean isFastPath()
    {
        return false;
    }

    public static final boolean isDefaultImpl()
    {
        return true;
    }

    public static final boolean isCheatEnabled()
    {
        return false;
    }

    /**
     * Of the three font getters, only usesBitmapFonts returns true.
     */
    public static final boolean usesBitmapFonts()
    {
        return true;
    }

    public static final boolean usesCustomFonts()
    {
        return false;
    }

    public static final boolean usesSystemFonts()
    {
        return false;
    }
}
