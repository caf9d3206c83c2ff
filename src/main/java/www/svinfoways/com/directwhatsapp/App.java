/*
 * Stores the running Application in the static appContext during onCreate, for code that holds no
 * Context of its own.
 */
package www.svinfoways.com.directwhatsapp;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    public static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
