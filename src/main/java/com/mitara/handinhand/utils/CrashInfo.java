/*
 * Installs, through CrashInfoAdapt.handle, an uncaught-exception handler that writes a fixed
 * build-information block to the log under the "AndroidRuntime" tag. The handler ignores the
 * thread and throwable it receives and builds the whole text from literals.
 */
package com.mitara.handinhand.utils;

import android.util.Log;

import com.mitara.handinhand.CrashInfoAdapt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashInfo {
    public static void crashInfo() {
        CrashInfoAdapt.handle(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The pattern finds eight or more letters, digits or underscores, a space, then
                // text in square brackets. On a match, only the matched span of the literal is
                // kept; otherwise the whole literal is used.
                Pattern pattern = Pattern.compile("[\\d\\w]{8,} \\[(.*?)\\]");
                Matcher matcher = pattern.matcher("* (HEAD detached at 9a32654e) 9a32654e bugfix: update versionName and versionCode");
                String branch;
                if(matcher.find()) {
                    int end = matcher.end();
                    int start = matcher.start();
                    branch = "* (HEAD detached at 9a32654e) 9a32654e bugfix: update versionName and versionCode".substring(start, end);
                } else {
                    branch = "* (HEAD detached at 9a32654e) 9a32654e bugfix: update versionName and versionCode";
                }
                // The dashed lines frame the block so it stands out among the crash lines that
                // share the same log tag.
                String info = "BUILD INFO:\n" +
                        "---------- ---------- ---------- ---------- ---------- ---------- \n" +
                        "BUILD_INFO_TIME:\t\t" + "2021/10/18-18:10:59" + "\n" +
                        "BUILD_INFO_PRODUCT_BRANCH:\t" + "mol_darwin-ard11-rom-8.5.0" + "\n" +
                        "BUILD_INFO_GIT_COMMIT:\t\t" + branch + "\n" +
                        "---------- ---------- ---------- ---------- ---------- ----------";
                Log.e("AndroidRuntime", info);
            }
        });
    }
}
