package com.nordaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android does and prints what it did (README: the start
 * command). Its name keeps it out of the plain test run. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    static Intent lanceur() {
        Context contexte = RuntimeEnvironment.getApplication();
        return contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
    }

    /** Launches MainActivity with the intent, as Android does, and runs what it posted. */
    static ActivityController<MainActivity> lancer(Intent intention) {
        // Stand-in for the device's WebView package, whose version Capacitor's bridge checks.
        PackageInfo navigateur = new PackageInfo();
        navigateur.packageName = "com.google.android.webview";
        navigateur.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(navigateur);
        ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class, intention).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controleur;
    }

    /** Calls a plugin as the page's script does; gives the script sent back to the page. */
    static String appeler(MainActivity activite, String plugin, String methode, String options)
            throws InterruptedException {
        WebView navigateur = activite.getBridge().getWebView();
        MessageHandler pont = (MessageHandler) shadowOf(navigateur).getJavascriptInterface("androidBridge");
        pont.postMessage("{\"callbackId\":\"" + methode + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        CountDownLatch fait = new CountDownLatch(1);
        activite.getBridge().execute(fait::countDown);
        fait.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(navigateur).getLastEvaluatedJavascript();
    }

    @Test
    public void demarrer() {
        Context contexte = RuntimeEnvironment.getApplication();
        String alerte = System.getProperty("alerte");
        Intent intention = alerte == null ? lanceur() : AlerteNotifier.intentionOuvrir(contexte, alerte);
        MainActivity activite = lancer(intention).get();

        System.out.println("web view: " + shadowOf(activite.getBridge().getWebView()).getLastLoadedUrl());
        for (NotificationChannel canal : contexte.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel: " + canal.getId() + " (" + canal.getName() + ")");
        }
    }
}
