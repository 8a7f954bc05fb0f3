package ch.velbevo.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.Consumer;

// The push provider's messaging service. A push carries nothing: it only wakes
// the engine, which fetches what waits over its own connection.
public class Push extends FirebaseMessagingService {

    static void token(Context context, Consumer<String> done) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(done::accept);
    }

    @Override
    public void onNewToken(String token) {
        try { Engine.get(this).pushToken(token); } catch (Exception ignored) { }
    }

    // Called on a background thread, which wake() may block for a few seconds.
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try { Engine.get(this).wake(); } catch (Exception ignored) { }
    }
}
