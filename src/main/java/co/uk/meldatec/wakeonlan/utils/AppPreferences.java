/*
 * Stores and reads app settings as key/value pairs in one private SharedPreferences file named by
 * prefsFileName. Every static helper reopens that file from the Context it is given. initDefaults
 * seeds missing keys through hasPref and the save helpers, and until it has run the getters return
 * their fallback values for unseeded keys. With a null Context the save and remove helpers log and
 * skip the write, and the getters log and return "", false or -1; hasPref has no such check.
 */
package co.uk.meldatec.wakeonlan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Saves/loads preferences for WOL
 *
 */

public class AppPreferences
{
    /**
     * Each helper opens the file by this name, and the field is public and not final, so
     * reassigning it points all later reads and writes at another file.
     */
    public static String prefsFileName = "wolparams";

    /**
     * Most keys are written only when hasPref reports them absent, so values the user has changed
     * survive repeated calls. pref_item_circles and search_timeout are instead overwritten on
     * every call.
     */
    public static void initDefaults(Context context)
    {
        if (!hasPref(context, "pref_item_height"))
        {
            saveBoolean(context, "pref_item_height", false);
        }

        if (!hasPref(context, "pref_item_numbers"))
        {
            saveBoolean(context, "pref_item_numbers", true);
        }

        // Always display circles
        saveBoolean(context, "pref_item_circles", true);

        // SharedPreferences.getString throws ClassCastException when the key holds another type.
        // For example, an int 30 stored under pref_auto_ping makes this throw, the key is removed,
        // and the hasPref check below writes it back as the string "30". The removal must come
        // before that check, or the wrong-typed value would be kept. A missing key returns "" and
        // throws nothing.
        try
        {
            // Test if this is a string
            getString(context, "pref_auto_ping");
        }
        catch (Exception e)
        {
            // It's not, so remove it
            removePref(context, "pref_auto_ping");
        }

        if (!hasPref(context, "pref_auto_ping"))
        {
            // Kept as text because the host status check reads it with getString and treats the
            // value "0" as switched off.
            saveString(context, "pref_auto_ping", "30");
        }

        if (!hasPref(context, "pref_auto_ping_root"))
        {
            saveBoolean(context, "pref_auto_ping_root", false);
        }

        if (!hasPref(context, "display_auto_ping_toast"))
        {
            saveBoolean(context, "display_auto_ping_toast", true);
        }

        if (!hasPref(context, "search_fast"))
        {
            saveBoolean(context, "search_fast", true);
        }

        if (!hasPref(context, "show_main_hint"))
        {
            saveBoolean(context, "show_main_hint", true);
        }

        if (!hasPref(context, "pref_widget_poll_time"))
        {
            saveString(context, "pref_widget_poll_time", "600");
        }

        if (!hasPref(context, "packet_count"))
        {
            // wakeDevice reads this with getInt as the repeat count, so with 3 each wake sends the
            // packet three times to the main address and three times to the backup one.
            saveInt(context, "packet_count", 3);
        }

        if (!hasPref(context, "widget_height"))
        {
            saveInt(context, "widget_height", 60);
        }

        if (!hasPref(context, "widget_top_padding"))
        {
            saveInt(context, "widget_top_padding", 0);
        }

        if (!hasPref(context, "widget_bottom_padding"))
        {
            saveInt(context, "widget_bottom_padding", 0);
        }

        if (!hasPref(context, "widget_text_top_padding"))
        {
            saveInt(context, "widget_text_top_padding", 0);
        }

        if (!hasPref(context, "pref_widget_show_text"))
        {
            saveBoolean(context, "pref_widget_show_text", true);
        }

        if (!hasPref(context, "pref_tasker_poll_time"))
        {
            saveString(context, "pref_tasker_poll_time", "60");
        }

        if (!hasPref(context, "pref_auto_ping_ports"))
        {
            saveString(context, "pref_auto_ping_ports", "20, 21, 22, 80, 135, 139, 143, 445, 3020, 3306, 3389, 8080");
        }

        if (!hasPref(context, "pref_auto_ping_enabled"))
        {
            saveBoolean(context, "pref_auto_ping_enabled", true);
        }

        // Always use a search timeout of 400
        saveString(context, "search_timeout", "400");
    }

    /**
     * Save method for booleans
     */

    public static void saveBoolean(Context context, String key, boolean value)
    {
        // A null Context is only logged, and the caller gets no error or return value to show that
        // nothing was saved.
        if (context == null)
        {
            Log.e("SysParams", "SaveBoolean - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read straight after sees the new value.
            editor.apply();
        }
    }

    /**
     * Save method for integers
     */

    public static void saveInt(Context context, String key, int value)
    {
        if (context == null)
        {
            Log.e("SysParams", "SaveInt - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * Save method for Longs
     */

    public static void saveLong(Context context, String key, long value)
    {
        if (context == null)
        {
            Log.e("SysParams", "SaveLong - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * Save method for strings
     */
    public static void saveString(Context context, String key, String value)
    {
        if (context == null)
        {
            Log.e("SysParams", "SaveString - Context is null!");

        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Gets a string
     */
    public static String getString(Context context, String key)
    {
        // The empty string is the result for a null Context, a missing key and a stored null
        // alike, so callers cannot tell these apart.
        String temp = "";
        if (context == null)
        {
            Log.e("SysParams", "getString - Context is null!");

        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            // Throws ClassCastException if the key holds a non-string value; initDefaults relies
            // on this to detect a wrongly typed pref_auto_ping.
            temp = sharedPreferences.getString(key, "");
            // Ensures the method never returns null.
            if (temp == null)
            {
                temp = "";
            }
        }

        return temp;
    }

    /**
     * Gets a boolean
     *
     * @return the value of the boolean, or 'false' on error
     */
    public static boolean getBoolean(Context context, String key)
    {
        boolean gotValue = false;
        if (context == null)
        {
            Log.e("SysParams", "getBoolean - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            // An absent key and a stored false read the same; hasPref is the way to tell them
            // apart.
            gotValue = sharedPreferences.getBoolean(key, false);
        }

        return gotValue;
    }

    /**
     * Gets an int
     *
     * @return the value of the int, or '-1' on error
     */
    public static int getInt(Context context, String key)
    {
        int gotValue = -1;
        if (context == null)
        {
            Log.e("SysParams", "getInt - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            // A stored -1 cannot be told apart from a missing key or a null Context, because all
            // three return -1.
            gotValue = sharedPreferences.getInt(key, -1);
        }

        return gotValue;
    }

    /**
     * Gets a long
     *
     * @return the value of the long, or '-1' on error
     */
    public static long getLong(Context context, String key)
    {
        long gotValue = -1;
        if (context == null)
        {
            Log.e("SysParams", "getLong - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            // As with getInt, -1 covers a missing key, a null Context and a stored -1.
            gotValue = sharedPreferences.getLong(key, -1);
        }

        return gotValue;
    }

    /**
     * Removes an existing key value pair from the application settings
     *
     * @param context the context needs to be passed in here, as this method may be called from a service etc.
     * @param key     the key for the key value pair
     */
    public static void removePref(Context context, String key)
    {
        if (context == null)
        {
            Log.e("SysParams", "delete - Context is null!");
        }
        else
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Removing a key that is not present leaves the file unchanged.
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * checks if a key value pair exists
     *
     * @param key the key to be checked
     * @return true if the key was found, and false otherwise
     */
    public static boolean hasPref(Context context, String key)
    {
        // Requires a non-null Context: with null, the getSharedPreferences call throws
        // NullPointerException.
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }
}
