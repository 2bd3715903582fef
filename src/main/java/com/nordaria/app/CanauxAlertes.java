/*
 * Maps an alarm name to one of two channel ids and a sound URI, and on Android 8 and later creates
 * both channels and deletes four older ids. "telephone" selects the phone's default alarm tone,
 * and any other name selects the app's bundled sound. AlerteNotifier and AlarmeAlertesPlugin both
 * call canal, so a notification is posted to the same channel that the settings screen opens.
 */
package com.nordaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/** Canaux Android dédiés aux alertes de retrait. */
final class CanauxAlertes {
    static final String CANAL_MONITEUR = "alerte_moniteur";
    static final String CANAL_TELEPHONE = "alerte_telephone";

    private CanauxAlertes() {
    }

    /**
     * Any value other than "telephone", including null, gives the monitor channel.
     */
    static String canal(String nomAlarme) {
        return "telephone".equals(nomAlarme) ? CANAL_TELEPHONE : CANAL_MONITEUR;
    }

    static Uri son(Context contexte, String nomAlarme) {
        if ("telephone".equals(nomAlarme)) {
            Uri alarme = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarme != null) return alarme;
            // Le son de notification n'est qu'un dernier recours si le système
            // ne retourne pas d'alarme par défaut.
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Builds an android.resource URI pointing at the bundled raw sound of this package.
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + contexte.getPackageName() + "/" + R.raw.alerte_moniteur
        );
    }

    static void creer(Context contexte) {
        // Channels do not exist before Android 8; AlerteNotifier sets the sound on each
        // notification there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);

        creerCanal(
                gestionnaire,
                CANAL_MONITEUR,
                "Alertes de retrait : alarme Vigipharm",
                son(contexte, "moniteur")
        );
        creerCanal(
                gestionnaire,
                CANAL_TELEPHONE,
                "Alertes de retrait : alarme du téléphone",
                son(contexte, "telephone")
        );

        // Anciens canaux d'alerte, supprimés à chaque création. Les canaux ne
        // sont pas modifiables sur Android une fois créés.
        String[] anciens = {
                "alertes",
                "alertes_retrait",
                "alertes_urgence",
                "alerte_alarme"
        };
        // Runs after the current channels are created, each time creer is called.
        for (String nom : anciens) {
            gestionnaire.deleteNotificationChannel(nom);
        }
    }

    private static void creerCanal(
            NotificationManager gestionnaire,
            String identifiant,
            String nom,
            Uri sonAlerte
    ) {
        // The alarm usage makes the channel's sound follow the alarm volume rather than the
        // notification volume.
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel canal = new NotificationChannel(
                identifiant,
                nom,
                NotificationManager.IMPORTANCE_HIGH
        );
        canal.setDescription(
                "Rappels de lots et retraits publiés par l'AMMPS. Sonne comme une alarme."
        );
        canal.setSound(sonAlerte, audio);
        canal.enableVibration(true);
        canal.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
        canal.enableLights(true);
        canal.setLightColor(Color.RED);
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        canal.setShowBadge(true);

        // For an existing id this does not replace the sound or vibration already stored; only the
        // name and description are refreshed.
        gestionnaire.createNotificationChannel(canal);
    }
}
