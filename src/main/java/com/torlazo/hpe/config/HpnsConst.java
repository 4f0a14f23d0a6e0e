/*
 * String keys and intent actions shared between apps and the push service, plus the engine success
 * code 0. The first group names extras an app sends; SDK builds its REGISTER, UNREGISTER and CHECK
 * intents with PACKAGE_NAME, APP, APP_ID, ACCOUNT_ID and VERSION. The second group names values
 * coming back, such as the registration id and result code.
 */
package com.torlazo.hpe.config;

public class HpnsConst {
    
    //app发给CoreService用到的key
    public static final String PACKAGE_NAME = "packageName";
    /**
     * KEY_APP_ID and KEY_ACCOUNT_ID are different strings from the appId and accountId extra keys
     * below, so the two pairs cannot be swapped.
     */
    public static final String KEY_APP_ID = "HPNS_APP_ID";
    public static final String KEY_ACCOUNT_ID = "HPNS_ACCOUNT_ID";
    public static final String APP = "app";
    public static final String VERSION = "version";
    public static final String MASTER_NAME = "master";
    public static final String SLAVER_NAME = "slaver";
    public static final String MAIL_ID = "mailId";
    public static final String APP_ID = "appId";
    public static final String ACCOUNT_ID = "accountId";
    
    //CoreService发给app用到的key
    public static final String REG_ID = "registration_id";
    public static final String RESULT_CODE = "code";
    public static final String DELAY_TIME = "delayTime";
    
    public static final String CHECK_MASTER = "checkmaster";
    public static final String CHECK_MASTER_YES = "yes";
    
    public static final String NMS_MASTER_CHANGED = "com.hpns.android.intent.MASTERCHANGED";
    public static final String HPNS_ACTION_REGISTRATION = "com.hpns.android.intent.REGISTRATION";
    public static final String HPNS_ACTION_UNREGISTRATION = "com.hpns.android.intent.UNREGISTER";
    public static final String HPNS_ACTION_REGID_CHANGED = "com.hpns.android.intent.REGIDCHANGED";
    public static final String HPNS_ACTION_RECEIVE = "com.hpns.android.intent.RECEIVE";    

    public static final String HPNS_ACTION_RECONNECT = "com.hpns.android.intent.RECONNECT";
    
    /*********************************hpe********************************/
    public static final int HPNS_ENGINE_CODE_SUCCESS = 0;
	
}
