/*
 * Compile-time switches for master-to-slaver wake broadcasts and in-app upgrade, both off.
 */
package com.torlazo.hpe.config;

public class HpnsConfig {
    
    //wakeLockOn: master是否发送广播唤醒slaver
    public static final boolean wakeLockOn = false;
    
    //upgradeOn: apk是否能程序里升级(内部升级功能)
    public static final boolean upgradeOn = false;
}
