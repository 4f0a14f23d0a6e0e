/*
 * Persists, in the private SharedPreferences file hpnsPreferences, a package name and an info
 * index per appId, the master package name, and the first registration time. Every method is
 * static and synchronized on the class. Each one sets up the cached SharedPreferences from its
 * Context if none exists yet, then reads or writes one string. Stores commit immediately; restores
 * return the stored string, or null when the key is absent. Any exception is handed to
 * HpnsLog.nmsAssertException and swallowed, so a store can silently do nothing and a restore
 * returns null.
 */
package com.torlazo.hpe.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlazo.hpe.util.HpnsLog;

public class HpnsPreferences {
    
    private static final String TAG = "HpnsPreferences";

    /**
     * Cached from the first Context seen and reused by every later call, so a Context passed
     * afterwards only feeds logging. If the first call passes null while this is unset,
     * getSharedPreferences throws and the catch logs it. That call then writes nothing or returns
     * null.
     */
    private static SharedPreferences mSharedPreferences;
    
    private static final String HPNS_PREFS_NAME = "hpnsPreferences";
    
    /**
     * Per-app keys are a prefix plus the decimal appId: appId 42 gives PackageName_42 and Info_42.
     * Each appId holds one value per prefix, and storing again overwrites it.
     */
    private static final String KEY_APPID_PACKAGENAME_PREFIX = "PackageName_";    //存储app的appId + packageName
    private static final String KEY_APPID_INFO_PREFIX = "Info_";                   //存储app的appId + info在数据库中的index
    private static final String KEY_MASTER_NAME = "master";                        //存储Master的name
    private static final String KEY_RICHPUSH_REGID = "rich_push_reg_id";           //存储富推送的regid
    private static final String KEY_RICHPUSH_INDEX = "rich_push_index";            //存储富推送的index
    
    private static final String KEY_FIRST_REG_PN_TIME = "first_reg_pn_time";      //存储首次注册PN的时间
    
    /**
     * commit() writes to disk on the calling thread before returning. Because the class lock is
     * held, every other HpnsPreferences call waits for that write.
     */
    public synchronized static void storeAppPackageName(Context context, int appId, String packageName) {
        try {
            //init sharedpreferences
            if(mSharedPreferences == null) {               
                mSharedPreferences = context.getSharedPreferences(HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }            
            
            HpnsLog.trace(TAG, context, "storeAppPackageName | appId=" + appId
                    + ", packageName=" + packageName);
            
            //put appId & packageName to editor
            mSharedPreferences.edit().putString(KEY_APPID_PACKAGENAME_PREFIX + appId, packageName).commit();
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
    }
    
    /**
     * Returns null both when nothing was stored for appId and when an exception was caught, so
     * callers cannot tell the two apart.
     */
    public synchronized static String restoreAppPackageName(Context context, int appId) {
        try {        
            //init sharedpreferences
            if(mSharedPreferences == null) {               
                mSharedPreferences = context.getSharedPreferences(HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }
            
            HpnsLog.trace(TAG, context, "restoreAppPackageName | appId=" + appId);
            //get appId & packageName from editor
            return mSharedPreferences.getString(KEY_APPID_PACKAGENAME_PREFIX + appId, null);
            
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
        
        return null;
    }
    
    /**
     * Same key scheme as storeAppPackageName with the Info_ prefix; the index is kept as a string
     * exactly as passed.
     */
    public synchronized static void storeAppInfoIndex(Context context, int appId, String index) {
        try {
            //init sharedpreferences
            if (mSharedPreferences == null) {
                mSharedPreferences = context.getSharedPreferences(
                        HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }

            HpnsLog.trace(TAG, context, "storeAppInfoIndex | appId=" + appId
                    + ", index=" + index);
            
            //put appId & index to editor
            mSharedPreferences.edit().putString(KEY_APPID_INFO_PREFIX + appId, index).commit();
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
    }
    
    public synchronized static String restoreAppInfoIndex(Context context, int appId) {
        try {
            // init sharedpreferences
            if (mSharedPreferences == null) {
                mSharedPreferences = context.getSharedPreferences(
                        HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }

            HpnsLog.trace(TAG, context, "restoreAppInfoIndex | appId=" + appId);
            // get appId & index from editor
            return mSharedPreferences.getString(KEY_APPID_INFO_PREFIX + appId,
                    null);

        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }

        return null;
    }
    
    /**
     * SDK.servicePackage reads this value back to choose where service intents go. Storing null
     * removes the key, and null or empty sends intents to the calling app again.
     */
    public synchronized static void storeMasterPackageName(Context context, String name) {
        try {
            //init sharedpreferences
            if(mSharedPreferences == null) {               
                mSharedPreferences = context.getSharedPreferences(HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }            
            
            HpnsLog.trace(TAG, context, "storeMasterPackageName | name=" + name);
            
            //put master name to editor
            mSharedPreferences.edit().putString(KEY_MASTER_NAME, name).commit();
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
    }
    
    /**
     * Returns null before any master has been stored, which SDK treats as "use own package".
     */
    public synchronized static String restoreMasterPackageName(Context context) {
        try {        
            //init sharedpreferences
            if(mSharedPreferences == null) {               
                mSharedPreferences = context.getSharedPreferences(HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }
            HpnsLog.trace(TAG, context, "restoreMasterPackageName");
            //get master name from editor
            return mSharedPreferences.getString(KEY_MASTER_NAME, null);            
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
        
        return null;
    }
    
    /**
     * The time is stored as given, with no parsing or format check. restoreFirstRegPNTime returns
     * null until a value has been stored.
     */
    public synchronized static void storeFirstRegPNTime(Context context, String time) {
        try {
            //init sharedpreferences
            if(mSharedPreferences == null) {               
                mSharedPreferences = context.getSharedPreferences(HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }            
            
            HpnsLog.trace(TAG, context, "storeFirstRegPNTime | time=" + time);
            
            //put first reg time to editor
            mSharedPreferences.edit().putString(KEY_FIRST_REG_PN_TIME, time).commit();
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
    }
    
    public synchronized static String restoreFirstRegPNTime(Context context) {
        try {        
            //init sharedpreferences
            if(mSharedPreferences == null) {               
                mSharedPreferences = context.getSharedPreferences(HPNS_PREFS_NAME, Context.MODE_PRIVATE);
            }
            HpnsLog.trace(TAG, context, "restoreFirstRegPNTime");
            //get first reg time from editor
            return mSharedPreferences.getString(KEY_FIRST_REG_PN_TIME, null);            
        } catch (Exception e) {
            HpnsLog.nmsAssertException(e);
        }
        
        return null;
    }

}
