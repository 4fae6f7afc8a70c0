/*
 * Gathers the app's fixed strings (page class names, store links, a default password) with mutable
 * static flags, durations and package-name slots. The non-final fields act as process-wide shared
 * state rather than constants.
 */
package com.telsavik.applocklite.utils;

public class Constants {

    public static final String  DEFAULT_APPLICATION_PASSWORD_PAGE="com.telsavik.applocklite.PasswordChange";
    public static final String  DEFAULT_APPLICATION_HOME_PAGE="com.telsavik.applocklite.AppsList";
    public static final String  DEFAULT_APPLICATION_PAGE="com.telsavik.applocklite";
    public static final String  DEFAULT_PASSWORD="00000";

    /* Setting page purpose */
    public static final String SHARE_APP = "https://play.google.com/store/apps/details?id=com.telsavik.applocklite&hl=en";

    /* For more apps  */
    public static final String MORE_APP_FIST = "market://search?q=sampledevstudio";
    public static final String MORE_APP_SECOND = "https://play.google.com/store/apps/developer?id=AppLock Lite";
/* For rate and review page */
    public static final String FIVE_STAR = "https://play.google.com/store/apps/details?id=";



    /**
     * Not final, so any code can reassign this and the later non-final fields, and every reader in
     * the process sees the change.
     */
    public static  boolean SETTING_WARNING = true;

    /**
     * Durations in milliseconds.
     */
    public static int VIBRATE_TIME = 500;
    public static int BLINK_TIME = 100;

    public static String checkExistingPackageName="";
    public static String checkPackageName = "";

    public static boolean APP_IS_LOCKED = false ;

    public static  boolean SETTING_PAGE = true;

    public static boolean FROM_SERVICE_PAGE = false;


    public static String SHREAD_PREF_VIBRATE = "vibrate";


    /**
     * Plain statics are not persisted, so these flags return to false whenever the process
     * restarts.
     */
    public static boolean DEFAULT_CHANGE_PASSWORD = false;
    public static boolean DEFAULT_OPEN_HOME_PAGE = false;


}
