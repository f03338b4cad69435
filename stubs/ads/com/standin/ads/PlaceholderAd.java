// STAND-IN for the outside ad network (not the real SDK, not rebuilt): a plain, visible placeholder
// banner. AdManager puts it into a screen's ad layout; it loads nothing from any network. The
// interstitial stand-in is a plain dialog. Built together with the app (see README).
package com.standin.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class PlaceholderAd extends TextView {
    private final String kind;
    private int loads;

    /** kind is what the placeholder stands for, such as "Banner" or "Content ad". */
    public PlaceholderAd(Context context, String kind) {
        super(context);
        this.kind = kind;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 236, 179));
        setTextColor(Color.DKGRAY);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    /** "Loads" an ad: shows the placeholder text with the number of loads so far. */
    public void load() {
        // Unlike a network ad view, loading here happens at once, fetches nothing and cannot fail;
        // it only counts calls into the text.
        loads++;
        setText(kind + " (ad stand-in) #" + loads);
    }

    /** Shows a stand-in interstitial. */
    public static void showInterstitial(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Interstitial (ad stand-in)")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
