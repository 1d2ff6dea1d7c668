/*
 * Static helpers for the app's screens. They convert dp to pixels, read a colour palette from
 * resources, sum a view's offsets up to the content root, and return the app version code, caching
 * it in preferences. They also turn an EditText into a MAC address field whose filter only accepts
 * text forming a valid prefix of six colon-separated hex pairs.
 */
package co.uk.meldatec.wakeonlan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import co.uk.meldatec.wakeonlan.R;

public class AppUtils
{
    /**
     * Returns the installed version code, caching each successful read under versionCodeKey so a
     * failed read can fall back to the last stored value.
     */
    public static int getAppVersionCode(Context context)
    {
        // -1 marks "not found" through both the package lookup and the preference fallback.
        int verCode = -1;

        try
        {
            PackageManager manager = context.getPackageManager();
            if (manager != null)
            {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                if (info != null)
                    verCode = info.versionCode;
            }
        }
        catch (Exception e)
        {
            Log.e("Utils", "couldn't get version code", e);
        }

        if (verCode == -1)
        {
            verCode = AppPreferences.getInt(context, versionCodeKey);

            if (verCode == -1)
                Log.w("", "Tried to fetch app version from sysparams, that was -1 too...");
        }
        else
            AppPreferences.saveInt(context, versionCodeKey, verCode);

        return verCode;
    }


    /**
     * Recursively adds each view's top to its parents' until reaching the view whose id is
     * android.R.id.content. Example: a view at top 10 inside a parent at top 50, inside content at
     * top 80, gives 140. The view must sit inside that content view.
     */
    public static int getTopOffset(View view)
    {
        if (view.getId() == android.R.id.content)
            return view.getTop();
        else
            return view.getTop() + getTopOffset((View) view.getParent());
    }


    public static int getLeftOffset(View view)
    {
        if (view.getId() == android.R.id.content)
            return view.getLeft();
        else
            return view.getLeft() + getLeftOffset((View) view.getParent());
    }

    public static String versionCodeKey = "currentappvercode";
    public static String versionNameKey = "currentappver";


    /**
     * The cast truncates: 1.5dp at density 2.0 gives 3, and 1.3dp gives 2.
     */
    public static int floatDpToPx(float pDp, Resources pResources)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp, pResources.getDisplayMetrics());
    }

    /**
     * Returns null when the array is empty; each entry must be a format Color.parseColor accepts,
     * or it throws.
     */
    public static int[] getDefaultColors(Context context)
    {
        int[] colors = null;

        String[] themeColors = context.getResources().getStringArray(R.array.default_color_choice_values);

        if (themeColors != null && themeColors.length > 0)
        {
            colors = new int[themeColors.length];

            for (int i = 0; i < themeColors.length; i++)
            {
                colors[i] = Color.parseColor(themeColors[i]);
            }
        }

        return colors;
    }


    public static int dpToPx(Context context, int size)
    {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                r.getDisplayMetrics());
    }

    public static void applyMacFilter(EditText editText)
    {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        editText.setAllCaps(true);
        editText.setSingleLine();

        // The filter checks the whole text as it would look after the edit, not just the typed
        // characters.
        editText.setFilters(new InputFilter[]{
                new InputFilter()
                {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                    {
                        // Deletions (empty source) skip every check and are always kept.
                        if (end > start)
                        {
                            String destTxt = dest.toString();
                            String resultingTxt = destTxt.substring(0, dstart) +
                                    source.subSequence(start, end) +
                                    destTxt.substring(dend);
                            // First check: up to five pairs then one lone hex digit, a half-typed
                            // octet, so the edit is kept as typed.
                            if (!resultingTxt.matches("([0-9a-fA-F][0-9a-fA-F]:){0,5}[0-9a-fA-F]"))
                            {
                                // A just-completed pair with at most four before it gets a colon
                                // appended. Typing "A" into "00:1" inserts "A:", giving "00:1A:".
                                if (resultingTxt.matches("([0-9a-fA-F][0-9a-fA-F]:){0,4}[0-9a-fA-F][0-9a-fA-F]"))
                                {
                                    return source.subSequence(start, end) + ":";
                                }

                                // A complete sixth pair passes unchanged with no trailing colon;
                                // anything else, such as a typed ":", is rejected with "".
                                if (!resultingTxt.matches("([0-9a-fA-F][0-9a-fA-F]:){0,5}[0-9a-fA-F][0-9a-fA-F]"))
                                    return "";
                            }
                        }
                        return null;
                    }
                }
        });
    }
}
