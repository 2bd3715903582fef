/*
 * Tests the full-screen alarm screen on real alerts: each test posts one through
 * AlerteNotifier.afficher, takes the intent saved in the notification's fullScreenIntent and
 * builds AlerteActivity with it. Views are found by their exact text. Whether the alarm still
 * rings is read from the notification posted under the tag "alerte-<id>". The tests cover the
 * blinking, the stop button, back, the ten-minute cut-off, the single-top replacement by a newer
 * alert, and opening the app with and without the keyguard.
 */
package com.nordaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlerteActivityTest {
    private final Context contexte = RuntimeEnvironment.getApplication();
    private final NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);

    /** Posts the alert and gives the intent of its full-screen notification. */
    private Intent pleinEcran(String id, String titre, String corps) {
        AlerteNotifier.afficher(contexte, Map.of("alerte_id", id, "titre", titre, "corps", corps));
        // Reads the first active notification and unwraps its full-screen PendingIntent into the
        // intent it would start.
        return shadowOf(gestionnaire.getActiveNotifications()[0].getNotification().fullScreenIntent).getSavedIntent();
    }

    private ActivityController<AlerteActivity> ouvrir(Intent intention) {
        return Robolectric.buildActivity(AlerteActivity.class, intention).setup();
    }

    private boolean sonne(String id) {
        // Null once the notification for that alert id has been cancelled.
        return shadowOf(gestionnaire).getNotification("alerte-" + id, AlerteNotifier.NOTIFICATION_ID) != null;
    }

    /** The view that shows the text, searched from the activity's content. */
    private static TextView vue(Activity activite, String texte) {
        return chercher(activite.findViewById(android.R.id.content), texte);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly. A
     * leaf that does not match, or an empty group, gives null.
     */
    private static TextView chercher(View vue, String texte) {
        if (vue instanceof TextView && texte.equals(((TextView) vue).getText().toString())) return (TextView) vue;
        if (!(vue instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
            TextView trouvee = chercher(((ViewGroup) vue).getChildAt(i), texte);
            if (trouvee != null) return trouvee;
        }
        return null;
    }

    @Test
    public void lEcranSonneClignoteEtSArrete() {
        // One frame each time the clock moves, so the blinking can be seen between two moments.
        ShadowChoreographer.setPaused(true);
        AlerteActivity activite = ouvrir(pleinEcran("42", "Lot 7 retiré", "Retirer le lot.")).get();

        assertNotNull(vue(activite, "Lot 7 retiré"));
        assertNotNull(vue(activite, "Retirer le lot."));
        assertNotNull(vue(activite, "Voir l'alerte"));
        // The screen must show over the lock screen and keep the display on while it rings.
        assertTrue(shadowOf(activite).getShowWhenLocked());
        assertTrue((activite.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The blinking is on the first child of the content view, whose background is a
        // ColorDrawable.
        View racine = ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        int avant = ((ColorDrawable) racine.getBackground()).getColor();
        // Ten 20 ms steps advance 200 ms. With the choreographer paused, each step draws one
        // frame, so the animated colour has moved by the end.
        for (int image = 0; image < 10; image++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotEquals(avant, ((ColorDrawable) racine.getBackground()).getColor());

        vue(activite, "Arrêter l'alarme").performClick();

        // Stopping cancels the alert's notification as well as closing the screen.
        assertFalse(sonne("42"));
        assertTrue(activite.isFinishing());
    }

    @Test
    public void sansTexteLesValeursParDefautEtRetourArrete() {
        pleinEcran("0", "x", "y");
        // The intent carries no extras, so the screen falls back to its default title. The test
        // expects back to cancel the alert posted under id "0".
        AlerteActivity activite = ouvrir(new Intent(contexte, AlerteActivity.class)).get();

        assertNotNull(vue(activite, "Alerte AMMPS"));
        activite.onBackPressed();

        assertFalse(sonne("0"));
        assertTrue(activite.isFinishing());
    }

    @Test
    public void lAlarmeSArreteSeuleApresDixMinutes() {
        AlerteActivity activite = ouvrir(pleinEcran("42", "Lot 7", "")).get();

        // One second short of ten minutes the screen is still open. The last second reaches the
        // limit, which matches the notification's ten-minute timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).minusSeconds(1));
        assertFalse(activite.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(sonne("42"));
        assertTrue(activite.isFinishing());
    }

    @Test
    public void uneAlerteRecenteRemplaceLEcran() throws Exception {
        // The manifest's launch mode hands the newer alert to the open screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, contexte.getPackageManager()
                .getActivityInfo(new ComponentName(contexte, AlerteActivity.class), 0).launchMode);
        ActivityController<AlerteActivity> controleur = ouvrir(pleinEcran("42", "Lot 7", ""));
        controleur.newIntent(pleinEcran("43", "Lot 8", ""));

        // The newer alert's text replaces the older one. Stop then cancels only alert 43, so alert
        // 42 is still posted.
        assertNull(vue(controleur.get(), "Lot 7"));
        vue(controleur.get(), "Arrêter l'alarme").performClick();

        assertFalse(sonne("43"));
        assertTrue(sonne("42"));
    }

    @Test
    public void voirLAlerteOuvreLApplication() {
        AlerteActivity activite = ouvrir(pleinEcran("42", "Lot 7", "")).get();

        vue(activite, "Voir l'alerte").performClick();

        assertFalse(sonne("42"));
        // "Voir l'alerte" opens MainActivity with the open action and the alert id, and also
        // silences the alarm.
        Intent ouverte = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ouverte.getComponent().getClassName());
        assertEquals(AlerteNotifier.ACTION_OUVRIR, ouverte.getAction());
        assertEquals("42", ouverte.getStringExtra("alerte_id"));
        assertTrue(activite.isFinishing());
    }

    @Test
    public void verrouilleVoirLAlerteAttendLeDeverrouillage() {
        // With the keyguard locked, the click silences the alarm at once but holds back the start
        // of MainActivity.
        shadowOf(contexte.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        AlerteActivity activite = ouvrir(pleinEcran("42", "Lot 7", "")).get();

        vue(activite, "Voir l'alerte").performClick();

        assertFalse(sonne("42"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(activite.isFinishing());
        // Unlocking releases the held start, and only then does the screen finish.
        shadowOf(contexte.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activite.isFinishing());
    }
}
