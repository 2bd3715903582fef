/*
 * Tests the push messaging service end to end. recevoir looks up the service the manifest declares
 * for MESSAGING_EVENT, creates it under Robolectric and hands it a RECEIVE intent whose extras are
 * the message's data pairs, as FirebaseMessagingService.handleIntent expects. Alert messages are
 * checked on the notification posted under the tag "alerte-<id>". A custom shadow refuses
 * full-screen notifications to cover the fallback path. A message of any other type must post
 * nothing and reach the page's listener instead.
 */
package com.nordaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlerteMessagingServiceTest {
    /**
     * Gives each delivered message its own google.message_id ("m1", "m2", …), because
     * FirebaseMessagingService skips a message id it has recently handled.
     */
    private static int messages;
    private final Context contexte = RuntimeEnvironment.getApplication();
    private final NotificationManager gestionnaire = contexte.getSystemService(NotificationManager.class);

    /** Delivers a data message as FCM does, to the service that the manifest names. */
    private void recevoir(String... clesValeurs) throws Exception {
        // Resolves the service by action and package, so the test follows whatever class the
        // manifest registers.
        ResolveInfo info = contexte.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(contexte.getPackageName()), 0);
        Class<? extends Service> classe = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(classe).create().get();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m" + ++messages);
        // The varargs are read as key/value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < clesValeurs.length; i += 2) {
            message.putExtra(clesValeurs[i], clesValeurs[i + 1]);
        }
        service.handleIntent(message);
    }

    private Notification alerte(String id) {
        return shadowOf(gestionnaire).getNotification("alerte-" + id, AlerteNotifier.NOTIFICATION_ID);
    }

    @Test
    public void uneAlerteSonneEnPleinEcranSurLeCanalChoisi() throws Exception {
        recevoir("type", "alerte", "alerte_id", "42", "titre", "Lot 7 retiré", "corps", "Retirer le lot.",
                "alarme", "telephone");

        Notification notification = alerte("42");
        assertEquals("alerte_telephone", notification.getChannelId());
        assertEquals("Lot 7 retiré", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Retirer le lot.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_alerte, notification.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_MAX, notification.priority);
        assertEquals(Notification.CATEGORY_ALARM, notification.category);
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        // Ten minutes in milliseconds, the same limit after which the alarm screen stops itself.
        assertEquals(10 * 60 * 1000L, notification.getTimeoutAfter());
        // Insistent makes the sound repeat until the notification is cancelled or times out.
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);

        // Tapping the notification opens MainActivity with the open action and the id, while the
        // full-screen intent carries id, title and body to AlerteActivity.
        Intent ouvrir = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ouvrir.getComponent().getClassName());
        assertEquals(AlerteNotifier.ACTION_OUVRIR, ouvrir.getAction());
        assertEquals("42", ouvrir.getStringExtra("alerte_id"));
        Intent ecran = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(AlerteActivity.class.getName(), ecran.getComponent().getClassName());
        assertEquals("42", ecran.getStringExtra("alerte_id"));
        assertEquals("Lot 7 retiré", ecran.getStringExtra("titre"));
        assertEquals("Retirer le lot.", ecran.getStringExtra("corps"));
    }

    @Test
    public void sansAlarmeNiTexteLeMoniteurEtLesValeursParDefaut() throws Exception {
        // A title of only spaces counts as missing, as does the absent body and alarm, so the
        // defaults apply.
        recevoir("type", "alerte", "alerte_id", "7", "titre", "  ");

        Notification notification = alerte("7");
        assertEquals("alerte_moniteur", notification.getChannelId());
        assertEquals("Alerte AMMPS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Android refusing the full-screen intent, as it does without its permission. */
    @Implements(NotificationManager.class)
    public static class ShadowRefusPleinEcran extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String etiquette, int id, Notification notification) {
            // Any notification carrying a full-screen intent is refused; anything else is recorded
            // by the normal shadow.
            if (notification.fullScreenIntent != null) throw new SecurityException("plein écran refusé");
            super.notify(etiquette, id, notification);
        }
    }

    @Test
    @Config(shadows = ShadowRefusPleinEcran.class)
    public void unRefusDuPleinEcranDonneUneNotificationSimple() throws Exception {
        // After the refusal the alert is still posted, with no full-screen intent and without the
        // insistent flag.
        recevoir("type", "alerte", "alerte_id", "9");

        Notification notification = alerte("9");
        assertNull(notification.fullScreenIntent);
        assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void unAutreMessageVaALaPage() throws Exception {
        MainActivity activite = Demarrage.lancer(Demarrage.lanceur()).get();
        // Registers a page listener for received pushes, so the service has somewhere to forward
        // non-alert messages.
        Demarrage.appeler(activite, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");

        recevoir("type", "info", "texte", "Nouvelle version");
        // Delivery to the page is posted to the main looper, so it must run before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(gestionnaire).getAllNotifications().isEmpty());
        String page = shadowOf(activite.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The last script sent to the page must be the callback of the listener registration and
        // carry the message text.
        assertTrue(page, page.contains("\"callbackId\":\"addListener\"") && page.contains("Nouvelle version"));
    }
}
