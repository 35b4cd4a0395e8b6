/*
 * Starts activities either directly or from a class name resolved inside the caller's own package.
 * startActivity must call LifecycleHelper.prepare before posting a LaunchRequest for the activity.
 * startActivityByName appends the name to the package name. If the class is an Activity, it
 * launches it through startActivity. Otherwise it creates an instance and passes the activity to
 * each declared method named runIntent.
 */
package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void startActivity(Activity activity, Intent intent) {
        LifecycleHelper.prepare();
        LifecycleHelper.post(activity, new LaunchRequest(activity, intent));
    }
    
    public static void startActivityByName(final Activity activity, final String activityName, String category) {
        // Attempt to create the intent
        String className = activity.getPackageName() + "." + activityName;
        try {
            Class<?> clazz = Class.forName(className);
            // This check picks between the two paths: launching a screen, or running a helper
            // class reflectively.
            if (Activity.class.isAssignableFrom(clazz)) {
                Intent intentCreated = new Intent(activity, clazz);
                // CLEAR_TOP makes Android finish any activities above an existing instance of the
                // target, rather than stacking a duplicate.
                intentCreated.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLauncher.startActivity(activity, intentCreated);
            } else {
                // Not an activity: instantiate it and call its runIntent methods
                Object objectCreated = clazz.newInstance();
                
                Method[] methods = clazz.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // An exception thrown inside runIntent is swallowed, and the loop goes
                            // on to the next match.
                            method.invoke(objectCreated, activity);
                        } catch (InvocationTargetException ite) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // A name with no matching class ends the call without launching anything.
            className = "Unknown class '" + className + "' for '" + category + "' activity.";
        } catch (InstantiationException ie) {
        } catch (IllegalAccessException ie) {
        }
    }
}
