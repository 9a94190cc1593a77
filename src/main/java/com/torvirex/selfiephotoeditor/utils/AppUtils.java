/*
 * Holds app-wide static constants: the external-storage folder for saved images, ad unit
 * identifiers, a font asset path and a store search link.
 */
package com.torvirex.selfiephotoeditor.utils;

import android.os.Environment;

import java.io.File;

public class AppUtils {
       /**
        * Ends with a separator, so a file name can be appended directly.
        */
       public static String FOLDER_NAME = Environment.getExternalStorageDirectory()+File.separator+"Wow Selfie Camera"+ File.separator;

    public static String INTERSTITIAL_AD = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID";
    public static String NATIVE_MEDIUM = "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID";

    public static String TYPEFACE = "fonts/Roboto-Regular.ttf";
    public static String MORE_APPS = "market://search?q=examplestudio";
}
