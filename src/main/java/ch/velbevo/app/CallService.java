package ch.velbevo.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// The foreground service that holds a running call; updates wait while it runs.
public class CallService extends Service {

    static volatile boolean running;

    @Override
    public void onCreate() { running = true; }

    @Override
    public void onDestroy() { running = false; }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
