package www.svinfoways.com.directwhatsapp;

import android.content.Intent;

/**
 * Back handling of both screens: leaves the app for the home screen through App.appContext.
 */
public class ExitHelper {
    public static void handleBackPress() {
        exit();
    }

    public static void exit() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // App.appContext is not an activity, so the home screen starts in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.appContext.startActivity(intent);
    }
}
