/*
 * Static helpers for UI sizing, app and process information, runtime permissions, phone
 * validation, folder sizes and deletion, and date text. Each method stands alone; the only shared
 * state is the weekday name table that getWeekData reads.
 */
package com.app.devlib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.devlib.util.retrofit.ApiRequest;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because that field runs from SUNDAY (1) to
     * SATURDAY (7).
     */
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @param side 0 left, 1 top, 2 right, 3 bottom
     */
    public static void setDrawable(Context context, int side, TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            // Drawables set with setCompoundDrawables need bounds, so their intrinsic size is
            // used; a null drawable simply places nothing.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        Drawable[] drawables = new Drawable[4];
        // All other sides are left null, so drawables set earlier on those sides are cleared. A
        // side outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        drawables[side] = drawable;
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static int obtainVersionCode(Context context) {
        return ApiRequest.obtainCurrentVersionCode(context);
    }

    public static String obtainVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the entry whose process name equals the package name counts. The method
                // returns false when the list is null or that process is absent.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // With a null activity or no focused view there is nothing to hide the keyboard from.
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @return true when all are granted; otherwise asks for the missing ones with requestCode
     */
    public static boolean checkPermession(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only missing permissions are requested, so a later call after a partial grant asks
            // only for the rest.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The answer arrives later, in the activity's onRequestPermissionsResult with this
        // requestCode.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean isPhoneNumberValid(String phone) {
        // Requires 11 digits: a 1, then 3 to 9, then nine more. matches needs the whole string to
        // fit, so 13912345678 passes, while 12912345678 or any spaces fail.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    public static long getFileSizes(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing or unreadable path; only a plain file
        // adds its length.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            // Recurses through every level; an empty directory adds 0.
            size += getFileSizes(child);
        }
        return size;
    }

    public static String formetFileSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        // Uses powers of 1024 with two decimals: 1023 gives 1023B, 1536 gives 1.50KB and 3145728
        // gives 3.00MB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Deletes what the folder holds, and the folder too when deleteThisPath.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are always deleted along with their contents, so deleteThisPath applies
                // only to the top path.
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        // A plain file at path is deleted even when deleteThisPath is false. File.delete only
        // removes an empty directory, which the loop above prepares.
        if (deleteThisPath || !file.isDirectory()) {
            file.delete();
        }
    }

    /**
     * @param which 0 width, 1 height; measured when the view isn't laid out yet
     */
    public static int getSize(View view, int which) {
        // A view reporting 0 for both sides is taken as not yet laid out. Measuring with
        // UNSPECIFIED lets it report the size it wants.
        if (view.getWidth() == 0 && view.getHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return which == 0 ? view.getMeasuredWidth() : view.getMeasuredHeight();
        }
        return which == 0 ? view.getWidth() : view.getHeight();
    }

    public static String getYMDData(Calendar calendar) {
        // A fresh SimpleDateFormat per call, because instances are not thread-safe; Locale.CHINA
        // fixes the digits and the literal characters.
        return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(calendar.getTime());
    }

    public static String getWeekData(Calendar calendar) {
        // Sunday (1) maps to index 0 and Saturday (7) to index 6.
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
