/*
 * Shows a full-screen dark red alert over the lock screen, started by the full-screen intent that
 * AlerteNotifier attaches, with the id, title and body read from intent extras. onCreate and
 * onNewIntent both rebuild the whole view through construireEcran, which also restarts the pulsing
 * background. A main-thread callback stops the alarm after ten minutes. Both buttons and Back
 * cancel the matching notification through AlerteNotifier.arreter using the stored alerteId, then
 * finish; "Voir l'alerte" also opens MainActivity, asking Android to dismiss a secure lock screen
 * first.
 */
package com.nordaria.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Écran d'urgence affiché au-dessus de l'écran verrouillé.
 */
public class AlerteActivity extends Activity {
    /**
     * 10 * 60 * 1000 = 600000 ms, the same value AlerteNotifier passes to setTimeoutAfter.
     */
    private static final long DUREE_MAX_MS = 10 * 60 * 1000L;
    private static final int ROUGE_SOMBRE = 0xff8e0000;
    private static final int ROUGE_VIF = 0xffe53935;

    /**
     * Bound to the main looper so the timed arreter runs on the UI thread; onDestroy clears it so
     * the callback cannot fire after the activity is gone.
     */
    private final Handler poignee = new Handler(Looper.getMainLooper());
    private LinearLayout racine;
    private ValueAnimator clignotement;
    /**
     * Stays "0" when the extra is absent, matching the "0" fallback AlerteNotifier uses when
     * posting, so arreter still targets the tag "alerte-0".
     */
    private String alerteId = "0";

    @Override
    protected void onCreate(Bundle etatInitial) {
        super.onCreate(etatInitial);

        // From API 27 the activity methods replace the deprecated window flags; only the older
        // path also asks to dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            @SuppressWarnings("deprecation")
            int drapeaux = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            getWindow().addFlags(drapeaux);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        construireEcran(getIntent());
        // Scheduled only here, so a new alert arriving through onNewIntent does not restart the
        // ten-minute count.
        poignee.postDelayed(this::arreter, DUREE_MAX_MS);
    }

    @Override
    protected void onNewIntent(Intent nouvelleIntention) {
        super.onNewIntent(nouvelleIntention);
        // Keeps getIntent() returning the latest alert rather than the one that first created the
        // activity.
        setIntent(nouvelleIntention);
        construireEcran(nouvelleIntention);
    }

    /**
     * Converts density-independent pixels to whole pixels; on a screen with density 2.0, dp(28)
     * gives 56.
     */
    private int dp(int valeur) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                valeur,
                getResources().getDisplayMetrics()
        ));
    }

    private TextView texte(String contenu, int tailleSp, boolean important) {
        TextView vue = new TextView(this);
        vue.setText(contenu);
        vue.setTextColor(Color.WHITE);
        vue.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleSp);
        vue.setGravity(Gravity.CENTER);
        if (important) vue.setTypeface(Typeface.DEFAULT_BOLD);
        return vue;
    }

    /**
     * principal gives a filled white pill with dark red text; otherwise a transparent pill with a
     * 2 dp white outline and white text.
     */
    private Button bouton(String libelle, boolean principal) {
        Button bouton = new Button(this);
        bouton.setText(libelle);
        bouton.setAllCaps(false);
        bouton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        bouton.setTypeface(Typeface.DEFAULT_BOLD);
        bouton.setMinHeight(dp(64));

        GradientDrawable fond = new GradientDrawable();
        fond.setCornerRadius(dp(32));
        if (principal) {
            fond.setColor(Color.WHITE);
            bouton.setTextColor(ROUGE_SOMBRE);
        } else {
            fond.setColor(Color.TRANSPARENT);
            fond.setStroke(dp(2), Color.WHITE);
            bouton.setTextColor(Color.WHITE);
        }
        bouton.setBackground(fond);

        LinearLayout.LayoutParams positions = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        positions.topMargin = dp(16);
        bouton.setLayoutParams(positions);
        return bouton;
    }

    /**
     * Builds a fresh hierarchy and replaces the content view each time, so the racine field points
     * at the new root.
     */
    private void construireEcran(Intent intention) {
        alerteId = intention.getStringExtra(AlerteNotifier.EXTRA_ID) != null
                ? intention.getStringExtra(AlerteNotifier.EXTRA_ID)
                : "0";
        String titre = intention.getStringExtra(AlerteNotifier.EXTRA_TITRE);
        String corps = intention.getStringExtra(AlerteNotifier.EXTRA_CORPS);

        racine = new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setGravity(Gravity.CENTER);
        racine.setPadding(dp(28), dp(40), dp(28), dp(40));
        racine.setBackgroundColor(ROUGE_SOMBRE);

        TextView entete = texte("ALERTE DE RETRAIT", 16, true);
        entete.setLetterSpacing(0.15f);
        racine.addView(entete);

        TextView vueTitre = texte(titre == null ? "Alerte AMMPS" : titre, 32, true);
        vueTitre.setPadding(0, dp(16), 0, dp(12));
        racine.addView(vueTitre);

        ScrollView defilement = new ScrollView(this);
        TextView vueCorps = texte(corps == null ? "" : corps, 22, false);
        defilement.addView(vueCorps);
        // Height 0 with weight 1 lets the scrolling body take only the space left over, so a long
        // body cannot push the two buttons off screen.
        racine.addView(defilement, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        Button boutonVoir = bouton("Voir l'alerte", true);
        boutonVoir.setOnClickListener(v -> voirAlerte());
        racine.addView(boutonVoir);

        Button boutonArreter = bouton("Arrêter l'alarme", false);
        boutonArreter.setOnClickListener(v -> arreter());
        racine.addView(boutonArreter);

        setContentView(racine);
        // The animator must be restarted after racine is replaced, so that the pulse drives the
        // new root.
        demarrerClignotement();
    }

    /** Fait clignoter le fond entre deux rouges. */
    private void demarrerClignotement() {
        // Cancels the previous animator so two animators never drive the background at once.
        if (clignotement != null) clignotement.cancel();
        clignotement = ValueAnimator.ofArgb(ROUGE_SOMBRE, ROUGE_VIF);
        // With REVERSE, one dark-to-bright pass is 450 ms, so a full dark-bright-dark cycle takes
        // 900 ms.
        clignotement.setDuration(450);
        clignotement.setRepeatCount(ValueAnimator.INFINITE);
        clignotement.setRepeatMode(ValueAnimator.REVERSE);
        // Reads the racine field on each frame, which is why it must be the current root.
        clignotement.addUpdateListener(animation ->
                racine.setBackgroundColor((Integer) animation.getAnimatedValue()));
        clignotement.start();
    }

    private void arreter() {
        // Cancels the notification tagged "alerte-" plus alerteId, which also stops its repeating
        // sound.
        AlerteNotifier.arreter(this, alerteId);
        finish();
    }

    private void voirAlerte() {
        AlerteNotifier.arreter(this, alerteId);
        // Built before the keyguard request so the callback below can start it later.
        Intent ouvrir = AlerteNotifier.intentionOuvrir(this, alerteId);

        // Si l'écran est sécurisé, demandons le déverrouillage normal avant
        // d'aller dans l'application.
        KeyguardManager cle = getSystemService(KeyguardManager.class);
        // requestDismissKeyguard exists only from API 26. When the device is unlocked, or on older
        // versions, the app opens directly. Only success is handled, so if the user cancels the
        // unlock, this screen stays open.
        if (cle != null && cle.isKeyguardLocked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cle.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    startActivity(ouvrir);
                    finish();
                }
            });
            // Returns so the direct start below does not also run while the unlock is pending.
            return;
        }

        startActivity(ouvrir);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back stops the alarm and cancels the notification instead of only closing the screen.
        arreter();
    }

    @Override
    protected void onDestroy() {
        // The animator repeats without end and the timeout may still be pending, so both are
        // cleared here.
        if (clignotement != null) clignotement.cancel();
        poignee.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
