/*
 * Builds a long-duration Snackbar from a string resource without showing it.
 */
package app.audio;

import android.view.View;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {

    /**
     * A long snackbar with the text on the view; the caller adds an action if any and shows it.
     */
    public static Snackbar makeSnackbar(View view, @StringRes int text) {
        return Snackbar.make(view, text, Snackbar.LENGTH_LONG);
    }
}
