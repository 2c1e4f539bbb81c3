/*
 * Time-window checks on timestamps in the "yyyy-MM-dd HH:mm:ss" pattern, read in the default time
 * zone. The hour and day checks return the current time text once a full hour or day has passed
 * since the given time; otherwise they return "true" or "false" by comparing a count with a limit.
 * checkSecondsElapsed returns "true" inside its window and otherwise echoes startTime.
 * isInstalledWithin tests the app's first install time against a limit in seconds. In each check,
 * a parse failure is printed and leaves the gap at 0.
 */
package app.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpiryChecker {
    public ExpiryChecker() {
    }

    /**
     * Only the exact string "1" gives true; a null flag throws.
     */
    public Boolean parseFlag(String flag) {
        return flag.equals("1");
    }

    /**
     * A maxDuration of "0" returns "false" at once. For example, expiresAt 90 minutes ago returns
     * now. With expiresAt 30 minutes ago, elapsed 5 and maxDuration "3", the result is "true".
     */
    public String checkHoursElapsed(String expiresAt, int elapsed, String maxDuration) {
        if (maxDuration.equals("0"))
            return "false";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = sdf.format(new Date(System.currentTimeMillis()));
        Date beginDate = null;
        Date endDate = null;
        long between = 0L;

        try {
            beginDate = sdf.parse(expiresAt);
            endDate = sdf.parse(nowTime);
            between = endDate.getTime() - beginDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Hours are truncated, so 59 minutes counts as 0. A future expiresAt gives a negative gap,
        // which also falls through to the count check.
        if (between / 1000L / 60L / 60L >= 1L) {
            return nowTime;
        }

        if (elapsed <= Integer.parseInt(maxDuration)) {
            return "false";
        }

        return "true";
    }

    /**
     * The install time is formatted and parsed again like now, so both are compared to the second.
     */
    public Boolean isInstalledWithin(Context context, String maxSeconds) {
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        String firstInstall;

        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            long installDate = info.firstInstallTime;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            firstInstall = sdf.format(new Date(installDate));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            firstInstall = "";
        }

        SimpleDateFormat psdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = psdf.format(new Date(System.currentTimeMillis()));
        Date beginDate = null;
        Date endDate = null;
        long between = 0L;

        try {
            beginDate = psdf.parse(firstInstall);
            endDate = psdf.parse(nowTime);
            between = endDate.getTime() - beginDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // E.g. maxSeconds "60" allows a gap of up to 60000 ms. The product is computed in long.
        if (between <= Integer.parseInt(maxSeconds) * 1000L) return true;

        return false;
    }

    /**
     * The gap is startTime minus elapsed. With maxSeconds "60", a 30 s gap returns "true" and a 90
     * s gap returns startTime.
     */
    public String checkSecondsElapsed(String startTime, String elapsed, String maxSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date beginDate = null;
        Date endDate = null;
        long between = 0L;

        try {
            beginDate = sdf.parse(elapsed);
            endDate = sdf.parse(startTime);
            between = endDate.getTime() - beginDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (between < Integer.parseInt(maxSeconds) * 1000) {
            return "true";
        }

        return startTime;
    }

    public String checkDaysElapsed(String beginTime, int endTime, String maxDuration) {
        if (maxDuration.equals("0")) {
            return "false";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = sdf.format(new Date(System.currentTimeMillis()));
        Date beginDate = null;
        Date endDate = null;
        long between = 0L;

        try {
            beginDate = sdf.parse(beginTime);
            endDate = sdf.parse(nowTime);
            between = endDate.getTime() - beginDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Counts whole days, truncated, so 23 hours still falls through to the count check.
        if (between / 1000L / 60L / 60L / 24L >= 1L) {
            return nowTime;
        }

        if (endTime <= Integer.parseInt(maxDuration)) {
            return "false";
        }

        return "true";
    }
}
