/*
 * Posts the notification for an incoming alert data map and cancels it later. poster reads id,
 * title, body and alarm name with trimmed fallbacks and makes sure the channels exist. It then
 * attaches a tap intent to MainActivity and, in full-screen mode, an insistent full-screen intent
 * to AlerteActivity. Each alert is keyed by the tag "alerte-<id>" plus one fixed id, and arreter
 * relies on that same pair.
 */
package com.nordaria.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/** Affichage et arrêt des alertes reçues sur cet appareil. */
final class AlerteNotifier {
    /**
     * Fixed for every alert; alerts are told apart by the tag from etiquette.
     */
    static final int NOTIFICATION_ID = 1;
    static final String EXTRA_ID = "alerte_id";
    static final String EXTRA_TITRE = "titre";
    static final String EXTRA_CORPS = "corps";
    /**
     * MainActivity acts only on intents with this action.
     */
    static final String ACTION_OUVRIR = "com.nordaria.app.OUVRIR_ALERTE";

    // Durée après laquelle l'alerte se ferme d'elle-même.
    private static final long DUREE_MAX_MS = 10 * 60 * 1000L;
    private static final int ROUGE = 0xffd32f2f;

    private AlerteNotifier() {
    }

    /**
     * For example, id "42" gives the tag "alerte-42".
     */
    static String etiquette(String id) {
        return "alerte-" + id;
    }

    /**
     * Blank values fall back: " 42 " returns "42", while null or "   " returns secours.
     */
    private static String valeur(Map<String, String> donnees, String cle, String secours) {
        String valeur = donnees.get(cle);
        if (valeur == null || valeur.trim().isEmpty()) return secours;
        return valeur.trim();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP sends the intent to an existing MainActivity through onNewIntent.
     * NEW_TASK lets callers without an activity context start it.
     */
    static Intent intentionOuvrir(Context contexte, String identifiant) {
        return new Intent(contexte, MainActivity.class)
                .setAction(ACTION_OUVRIR)
                .putExtra(EXTRA_ID, identifiant)
                .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );
    }

    static void afficher(Context contexte, Map<String, String> donnees) {
        poster(contexte, donnees, true);
    }

    /** Utilisée seulement si Android empêche l'affichage plein écran. */
    static void afficherSimple(Context contexte, Map<String, String> donnees) {
        poster(contexte, donnees, false);
    }

    private static void poster(Context contexte, Map<String, String> donnees, boolean pleinEcran) {
        String id = valeur(donnees, "alerte_id", "0");
        String titre = valeur(donnees, "titre", "Alerte AMMPS");
        String corps = valeur(donnees, "corps", "");
        String nomAlarme = valeur(donnees, "alarme", "moniteur");

        // On Android 8 and later, a notification posted to a channel that does not exist is not
        // shown, so the channels are created first.
        CanauxAlertes.creer(contexte);
        // Masking keeps the code non-negative and below 2^30, so adding 1 cannot overflow. For
        // example, "0".hashCode() is 48, giving codes 48 for the tap and 49 for the full screen.
        int codeIntention = id.hashCode() & 0x3fffffff;

        PendingIntent ouvrir = PendingIntent.getActivity(
                contexte,
                codeIntention,
                intentionOuvrir(contexte, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder construction = new NotificationCompat.Builder(
                contexte,
                CanauxAlertes.canal(nomAlarme)
        )
                .setSmallIcon(R.drawable.ic_stat_alerte)
                .setColor(ROUGE)
                .setContentTitle(titre)
                .setContentText(corps)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(corps))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(ouvrir)
                // La notification ne reste pas active indéfiniment.
                .setTimeoutAfter(DUREE_MAX_MS)
                .setLights(ROUGE, 500, 500)
                .setVibrate(new long[]{0, 500, 200, 500, 200, 500});

        // Only this path uses the full-screen screen and the insistent flag; afficherSimple posts
        // the same notification without them.
        if (pleinEcran) {
            Intent intentionAlerte = new Intent(contexte, AlerteActivity.class)
                    .putExtra(EXTRA_ID, id)
                    .putExtra(EXTRA_TITRE, titre)
                    .putExtra(EXTRA_CORPS, corps)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    );
            PendingIntent ecranCritique = PendingIntent.getActivity(
                    contexte,
                    codeIntention + 1,
                    intentionAlerte,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            construction.setFullScreenIntent(ecranCritique, true);
        }

        // Before channels, sound is set on each notification and routed through the alarm stream;
        // from Android 8 the channel's sound is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            construction.setSound(CanauxAlertes.son(contexte, nomAlarme), AudioManager.STREAM_ALARM);
        }

        Notification notification = construction.build();
        if (pleinEcran) {
            // Applied to the built Notification so the sound repeats until the notification is
            // cancelled or the user opens the shade.
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        // Posting again with the same id replaces the earlier notification rather than adding a
        // second one.
        contexte.getSystemService(NotificationManager.class).notify(etiquette(id), NOTIFICATION_ID, notification);
    }

    static void arreter(Context contexte, String id) {
        contexte.getSystemService(NotificationManager.class).cancel(etiquette(id), NOTIFICATION_ID);
    }
}
