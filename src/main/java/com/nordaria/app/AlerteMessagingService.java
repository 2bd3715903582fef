package com.nordaria.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Point d'entrée des notifications push. Le plugin Capacitor conserve sa chaîne
 * officielle et nous ajoutons uniquement le comportement spécifique aux alertes
 * d'urgence.
 */
public class AlerteMessagingService extends MessagingService {
    private static final String TAG = "AlerteMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> donnees = message.getData();

        // Only data messages with type "alerte" are handled here, and they never reach the
        // Capacitor chain.
        if ("alerte".equals(donnees.get("type"))) {
            try {
                AlerteNotifier.afficher(this, donnees);
            } catch (RuntimeException exception) {
                // Si Android refuse l'affichage plein écran, une notification
                // simple vaut mieux qu'une perte.
                Log.e(TAG, "Alerte plein écran impossible, repli sur une notification simple", exception);
                // Retries without the full-screen intent. If this also throws, the exception
                // propagates.
                AlerteNotifier.afficherSimple(this, donnees);
            }
            return;
        }

        // Les autres notifications utilisent le comportement standard de Capacitor.
        super.onMessageReceived(message);
    }
}
