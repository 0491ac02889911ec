package srimax.outputmessenger;

import android.app.Application;

public class MyApplication extends Application {

    public static MyApplication appInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
    }
}
