/*
 * Tests what MainActivity does at start-up: the bridge loads the site, earlier notification
 * channels are deleted and the two alarm channels are created. An alert-opening intent points the
 * web view at that alert's page, whether it starts the app or reaches the running activity.
 */
package com.nordaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base address the web view loads; alert pages are paths under it.
     */
    private static final String SITE = "https://www.vigipharm.example";
    private final Context contexte = RuntimeEnvironment.getApplication();
    private final NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);

    private static String adresse(MainActivity activite) {
        return shadowOf(activite.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void leDemarrageOuvreLeSiteEtCreeLesCanaux() {
        // Channels created before launch, so the test can see start-up delete each of them.
        String[] anciens = {"alertes", "alertes_retrait", "alertes_urgence", "alerte_alarme"};
        for (String ancien : anciens) {
            gestionnaire.createNotificationChannel(
                    new NotificationChannel(ancien, ancien, NotificationManager.IMPORTANCE_DEFAULT));
        }

        MainActivity activite = Demarrage.lancer(Demarrage.lanceur()).get();

        // The AlarmeAlertes plugin must be registered with the bridge.
        assertNotNull(activite.getBridge().getPlugin("AlarmeAlertes"));
        assertEquals(SITE, adresse(activite));
        for (String ancien : anciens) {
            assertNull(ancien, gestionnaire.getNotificationChannel(ancien));
        }
        NotificationChannel moniteur = gestionnaire.getNotificationChannel("alerte_moniteur");
        NotificationChannel telephone = gestionnaire.getNotificationChannel("alerte_telephone");
        // The monitor channel plays the app's own raw sound, while the phone channel uses the
        // system's default alarm sound.
        assertEquals(Uri.parse("android.resource://com.nordaria.app/" + R.raw.alerte_moniteur), moniteur.getSound());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), telephone.getSound());
        for (NotificationChannel canal : new NotificationChannel[]{moniteur, telephone}) {
            // Both channels share high importance, alarm audio usage, vibration, red light and
            // public lock-screen visibility.
            assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
            assertEquals(AudioAttributes.USAGE_ALARM, canal.getAudioAttributes().getUsage());
            assertTrue(canal.shouldVibrate());
            assertTrue(canal.shouldShowLights());
            assertEquals(Color.RED, canal.getLightColor());
            assertEquals(Notification.VISIBILITY_PUBLIC, canal.getLockscreenVisibility());
        }
    }

    @Test
    public void lIntentionDAlerteOuvreLAlerteAuDemarrage() {
        MainActivity activite = Demarrage.lancer(AlerteNotifier.intentionOuvrir(contexte, "42")).get();

        assertEquals(SITE + "/alertes/42", adresse(activite));
        // The intent's action is cleared once the alert page is opened.
        assertNull(activite.getIntent().getAction());
    }

    @Test
    public void unIdentifiantInvalideEnCoursOuvreLaListe() {
        ActivityController<MainActivity> controleur = Demarrage.lancer(Demarrage.lanceur());

        // The id "0" is treated as invalid, so the running activity opens the alert list instead.
        // Idling runs the navigation it posted.
        controleur.newIntent(AlerteNotifier.intentionOuvrir(contexte, "0"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SITE + "/alertes", adresse(controleur.get()));
        assertNull(controleur.get().getIntent().getAction());
        // An invalid id must not close the activity.
        assertFalse(controleur.get().isFinishing());
    }
}
