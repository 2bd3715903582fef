/*
 * Drives the AlarmeAlertes plugin the way the page's script does, through Demarrage.appeler, and
 * reads back the script the bridge sent to the page. Each test checks the success flag in that
 * reply and then the settings intent the plugin started, taken from the shadow application's queue
 * of started activities. A fresh MainActivity is launched before every test, so each plugin call
 * finds a running bridge.
 */
package com.nordaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmeAlertesPluginTest {
    /**
     * Data URI expected on intents that open this app's own settings pages.
     */
    private static final Uri PAQUET = Uri.parse("package:com.nordaria.app");
    /**
     * Records every startActivity call; getNextStartedActivity pops them oldest first, so each
     * test reads them in the order the plugin made them.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity activite;

    @Before
    public void demarrer() {
        activite = Demarrage.lancer(Demarrage.lanceur()).get();
    }

    /**
     * The callback id is the method name, so the reply script can be matched to its call.
     */
    private String appeler(String methode, String options) throws InterruptedException {
        return Demarrage.appeler(activite, "AlarmeAlertes", methode, options);
    }

    private static void resolu(String reponse) {
        // The reply is checked as raw text; passing it as the message prints the whole script when
        // the assertion fails.
        assertTrue(reponse, reponse.contains("\"success\":true"));
    }

    @Test
    public void ouvreLesReglagesDuCanalChoisi() throws InterruptedException {
        resolu(appeler("ouvrirReglagesCanal", "{\"alarme\":\"telephone\"}"));
        Intent reglages = application.getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, reglages.getAction());
        assertEquals("com.nordaria.app", reglages.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("alerte_telephone", reglages.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // With no "alarme" option the plugin falls back to the monitor channel.
        resolu(appeler("ouvrirReglagesCanal", "{}"));
        assertEquals("alerte_moniteur", application.getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void unReglageIntrouvableEstRejete() throws InterruptedException {
        // Makes the shadow throw for any intent that no registered activity resolves, so
        // startActivity fails and the plugin must reject the call with its message.
        application.checkActivities(true);

        String reponse = appeler("ouvrirReglagesApplication", "{}");

        assertTrue(reponse, reponse.contains("\"success\":false")
                && reponse.contains("Impossible d'ouvrir les réglages du téléphone."));
    }

    @Test
    public void donneLEtatDuPleinEcran() throws InterruptedException {
        String reponse = appeler("etatPleinEcran", "{}");

        resolu(reponse);
        // At the run's default SDK level full-screen alerts are supported but not yet allowed.
        assertTrue(reponse, reponse.contains("{\"supporte\":true,\"autorise\":false}"));

        // Forcing SDK_INT to Tiramisu flips the reply to unsupported and allowed, which shows the
        // level is read at call time and not when the plugin loads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        reponse = appeler("etatPleinEcran", "{}");
        assertTrue(reponse, reponse.contains("{\"supporte\":false,\"autorise\":true}"));
    }

    @Test
    public void ouvreLeReglageDuPleinEcran() throws InterruptedException {
        resolu(appeler("ouvrirReglagePleinEcran", "{}"));

        Intent reglage = application.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, reglage.getAction());
        assertEquals(PAQUET, reglage.getData());
    }

    @Test
    public void ouvreLesReglagesDeLApplication() throws InterruptedException {
        resolu(appeler("ouvrirReglagesApplication", "{}"));

        Intent reglages = application.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reglages.getAction());
        assertEquals(PAQUET, reglages.getData());
    }
}
