package com.nordaria.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Réglages de l'alarme : ouvre les réglages du système propres à l'application.
 */
@CapacitorPlugin(name = "AlarmeAlertes")
public class AlarmeAlertesPlugin extends Plugin {

    /**
     * Every settings screen is opened here, so each call is settled exactly once: resolved when
     * the activity starts, rejected when the system cannot start it.
     */
    private void demarrer(PluginCall appel, Intent intention) {
        // The plugin context is not necessarily an activity, and starting an activity from a
        // non-activity context requires a new task.
        intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intention);
            appel.resolve();
        } catch (RuntimeException exception) {
            // Le réglage demandé n'est pas disponible sur ce système.
            appel.reject("Impossible d'ouvrir les réglages du téléphone.");
        }
    }

    /**
     * Gives "package:" followed by the application id, the form the app details and full-screen
     * settings screens expect.
     */
    private Uri paquet() {
        return Uri.parse("package:" + getContext().getPackageName());
    }

    /** Ouvre les réglages du canal d'alarme choisi. */
    @PluginMethod
    public void ouvrirReglagesCanal(PluginCall appel) {
        final Intent intention;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Réglage officiel fourni par Android pour un canal de notifications :
            // canal, son, vibration, importance et visibilité sur l'écran verrouillé.
            intention = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intention.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            // The "alarme" option goes through CanauxAlertes.canal: "telephone" selects the
            // phone-alarm channel, and anything else, including a missing value, selects the
            // monitor channel.
            intention.putExtra(Settings.EXTRA_CHANNEL_ID, CanauxAlertes.canal(appel.getString("alarme")));
        } else {
            // Avant Android 8, ces réglages n'existent pas par canal. Les détails
            // de l'application restent la destination la plus précise disponible.
            intention = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquet());
        }
        demarrer(appel, intention);
    }

    /** Indique si l'application peut afficher une alerte en plein écran. */
    @PluginMethod
    public void etatPleinEcran(PluginCall appel) {
        // canUseFullScreenIntent exists only from Android 14; below that, autorise stays true.
        boolean supporte = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        boolean autorise = true;

        if (supporte) {
            NotificationManager gestionnaire = getContext()
                    .getSystemService(NotificationManager.class);
            autorise = gestionnaire.canUseFullScreenIntent();
        }

        JSObject resultat = new JSObject();
        resultat.put("supporte", supporte);
        resultat.put("autorise", autorise);
        appel.resolve(resultat);
    }

    /** Ouvre le réglage du système disponible sur cette version d'Android. */
    @PluginMethod
    public void ouvrirReglagePleinEcran(PluginCall appel) {
        // Below Android 14 there is no such settings screen, so the call resolves without opening
        // anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intention = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, paquet());
            demarrer(appel, intention);
        } else {
            appel.resolve();
        }
    }

    /** Ouvre les réglages généraux de l'application. Utile pour activer les notifications. */
    @PluginMethod
    public void ouvrirReglagesApplication(PluginCall appel) {
        demarrer(appel, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquet()));
    }
}
