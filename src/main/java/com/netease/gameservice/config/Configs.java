/*
 * Compile-time switches, plus build-kind codes numbered 1 to 3.
 */
package com.netease.gameservice.config;

public class Configs {

    /**
     * Static final booleans are inlined by javac, so callers must be recompiled after changing
     * one.
     */
    public static final boolean sEnableLog = true;
    public static final boolean sTestEnvironment = false;
    public static final boolean sGameService = true;
    
    /**
     * 各个版本的编号
     */
    public static final int CUSTOMIZED_FORUM = 1;
    public static final int MULTIPLE_FORUM = 2;
    public static final int GAMESERVICE = 3;
    
}
