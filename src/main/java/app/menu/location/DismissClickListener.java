/*
 * Dismisses the given location insertion dialog on each click; of the constructor's five
 * arguments, only the dialog is kept.
 */
package app.menu.location;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public final class DismissClickListener implements View.OnClickListener {

    public final LocationInsertionDialog dialog;

    @Override
    public final void onClick(View it) {
        this.dialog.dismiss();
    }

    public DismissClickListener(TextInputLayout city, TextInputLayout country, TextInputLayout latitude, TextInputLayout longitude, LocationInsertionDialog dialog) {
        this.dialog = dialog;
    }
}
