/* Stand-in for the Thinkive framework's PreferencesUtil (not served by any registry): the name of
 * the shared-preferences file that the app and the framework keep their settings in. */
package com.android.thinkive.framework.util;

public class PreferencesUtil {

    public static final String PREFERENCE_NAME = "thinkive_preferences";
}
