package app.ui;

import android.content.DialogInterface;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

/**
 * Dialog button handler that ends the splash screen: it calls finish() on the splash activity and
 * ignores which dialog or button fired.
 */
public class SplashExitDialogClick implements DialogInterface.OnClickListener {
    public final SplashScreenActivity activity;

    public SplashExitDialogClick(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
