package com.nordaria.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String SITE = "https://www.vigipharm.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Avant la création du WebView, afin que le pont JavaScript connaisse
        // l'API native spécifique aux alarmes.
        registerPlugin(AlarmeAlertesPlugin.class);
        super.onCreate(savedInstanceState);
        // Creates the channels at startup so their settings screens exist before the first alert
        // arrives.
        CanauxAlertes.creer(this);
        ouvrirAlerteDemandee(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intention) {
        super.onNewIntent(intention);
        setIntent(intention);
        ouvrirAlerteDemandee(intention);
    }

    private void ouvrirAlerteDemandee(Intent intention) {
        // Only intents built by AlerteNotifier.intentionOuvrir lead anywhere; everything else is
        // ignored.
        if (intention == null || !AlerteNotifier.ACTION_OUVRIR.equals(intention.getAction())) {
            return;
        }

        String identifiant = intention.getStringExtra(AlerteNotifier.EXTRA_ID);
        final String chemin;
        // Only 1 to 9 digits other than "0" give a detail path; for example, "42" gives
        // "/alertes/42". Null, "0", letters or ten digits give "/alertes".
        if (identifiant != null && identifiant.matches("\\d{1,9}") && !"0".equals(identifiant)) {
            chemin = "/alertes/" + identifiant;
        } else {
            chemin = "/alertes";
        }

        // Consommer l'action évite que la même intention ne renvoie de nouveau
        // vers la même alerte.
        intention.setAction(null);

        // L'URL est chargée via la file d'évènements du WebView.
        WebView navigateur = getBridge().getWebView();
        navigateur.post(() -> navigateur.loadUrl(SITE + chemin));
    }
}
