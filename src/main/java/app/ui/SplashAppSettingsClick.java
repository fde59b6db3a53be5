package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanvomex.bedsideassistant.SplashScreenActivity;

/**
 * Dialog button handler that opens the system application details settings screen for the package
 * named in the hard-coded URI.
 */
public class SplashAppSettingsClick implements DialogInterface.OnClickListener {
    public final SplashScreenActivity activity;

    public SplashAppSettingsClick(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and button index are ignored, and the splash activity is not finished, so it
        // stays on the back stack.
        this.activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.lanvomex.bedsideassistant")));
    }
}
