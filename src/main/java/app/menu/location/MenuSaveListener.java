package app.menu.location;

import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.data.location.Location;
import app.data.location.LocationDao;
import app.data.location.LocationDao_Impl;

import com.google.android.material.textfield.TextInputLayout;

import e.e.b.c_2;
import e.g.e_2;

import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.ralvevo.alhaqq.prayertimes.R;

/**
 * Save action for the insertion form. These patterns repeat LocationValidator's and must change
 * together with it.
 */
public final class MenuSaveListener implements Toolbar.f_2 {

    public final Toolbar toolbar;
    public final TextInputLayout city;
    public final TextInputLayout country;
    public final TextInputLayout latitude;
    public final TextInputLayout longitude;
    public final LocationInsertionDialog dialog;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item != null && item.getItemId() == R.id.action_save) {
            TextInputLayout cityLayout = this.city;
            c_2.c(cityLayout, "city");
            EditText cityEdit = cityLayout.getEditText();
            // With no EditText, String.valueOf yields the text "null", which is then validated
            // like typed input.
            final String cityName = e_2.c(String.valueOf(cityEdit != null ? cityEdit.getText() : null)).toString();
            TextInputLayout countryLayout = this.country;
            c_2.c(countryLayout, "country");
            EditText countryEdit = countryLayout.getEditText();
            final String countryName = e_2.c(String.valueOf(countryEdit != null ? countryEdit.getText() : null)).toString();
            TextInputLayout latitudeLayout = this.latitude;
            c_2.c(latitudeLayout, "latitude");
            EditText latitudeEdit = latitudeLayout.getEditText();
            final String latitudeText = e_2.c(String.valueOf(latitudeEdit != null ? latitudeEdit.getText() : null)).toString();
            TextInputLayout longitudeLayout = this.longitude;
            c_2.c(longitudeLayout, "longitude");
            EditText longitudeEdit = longitudeLayout.getEditText();
            final String longitudeText = e_2.c(String.valueOf(longitudeEdit != null ? longitudeEdit.getText() : null)).toString();
            LocationInsertionDialog.Validators.Defaults companion = LocationInsertionDialog.Validators.INSTANCE;

            // All four fields must pass before anything is written; otherwise each field gets its
            // own error below.
            if (Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(e_2.c(cityName).toString()).matches()
                    && Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(e_2.c(countryName).toString()).matches()
                    && Pattern.compile("^-(68|6[0-7]((,|\\.)\\d+)?|[1-5]?[0-9]((,|\\.)\\d+)?)|(75|7[0-4]((,|\\.)\\d+)?|[1-6]?[0-9]((,|\\.)\\d+)?)$").matcher(latitudeText).matches()
                    && Pattern.compile("^-?(180|1[0-7][0-9]((,|\\.)\\d+)?|[1-9]?[0-9]((,|\\.)\\d+)?)$").matcher(longitudeText).matches()) {
                // The texts were read into finals first, so the background task never touches the
                // views.
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public final void run() {
                        // Validation lets a comma through as the separator; "74,5" is parsed as
                        // 74.5.
                        LocationDao dao = MenuSaveListener.this.dialog.dao;
                        // The inputs may use a comma as decimal separator
                        Location location = new Location(0, countryName, cityName,
                                Double.parseDouble(latitudeText.replace(',', '.')),
                                Double.parseDouble(longitudeText.replace(',', '.')), 0.0, 1);
                        // The cast requires the generated implementation; any other LocationDao
                        // throws ClassCastException.
                        LocationDao_Impl daoImpl = (LocationDao_Impl) dao;
                        daoImpl.database.b();
                        c.r.f_2 database = daoImpl.database;
                        database.a();
                        c.t.a.b_2 writableDatabase = database.c_4.b();
                        database.d_4.d(writableDatabase);
                        // Insert the location inside a transaction
                        ((c.t.a.f.a_2) writableDatabase).b.beginTransaction();
                        // The transaction is marked successful only after the insert returns, and
                        // the finally block runs even when the insert throws.
                        try {
                            daoImpl.insertionAdapter.d(location);
                            ((c.t.a.f.a_2) daoImpl.database.c_4.b()).b.setTransactionSuccessful();
                        } finally {
                            daoImpl.database.e();
                        }
                        // This runs on the worker thread, after the insert.
                        MenuSaveListener.this.dialog.listener.onDismiss();
                        // The toast is posted to the main looper because this code runs on the
                        // worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(MenuSaveListener.this.toolbar.getContext(),
                                        MenuSaveListener.this.toolbar.getContext().getString(R.string.location_added), 0)
                                        .show();
                            }
                        });
                    }
                });
                // The form closes at once, while the insert may still be running.
                this.dialog.C0(false, false);
                return true;
            }

            // A field that passes gets null, which clears any earlier error.
            TextInputLayout cityField = this.city;
            c_2.c(cityField, "city");
            cityField.setError(Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(e_2.c(cityName).toString()).matches()
                    ? null : this.dialog.C(R.string.invalid));
            TextInputLayout countryField = this.country;
            c_2.c(countryField, "country");
            countryField.setError(Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(e_2.c(countryName).toString()).matches()
                    ? null : this.dialog.C(R.string.invalid));
            TextInputLayout latitudeField = this.latitude;
            c_2.c(latitudeField, "latitude");
            latitudeField.setError(Pattern.compile("^-(68|6[0-7]((,|\\.)\\d+)?|[1-5]?[0-9]((,|\\.)\\d+)?)|(75|7[0-4]((,|\\.)\\d+)?|[1-6]?[0-9]((,|\\.)\\d+)?)$").matcher(latitudeText).matches()
                    ? null : this.dialog.C(R.string.invalid));
            TextInputLayout longitudeField = this.longitude;
            c_2.c(longitudeField, "longitude");
            longitudeField.setError(Pattern.compile("^-?(180|1[0-7][0-9]((,|\\.)\\d+)?|[1-9]?[0-9]((,|\\.)\\d+)?)$").matcher(longitudeText).matches()
                    ? null : this.dialog.C(R.string.invalid));
            Toast.makeText(this.toolbar.getContext(), (CharSequence)this.dialog.C(R.string.invalid_form), 0).show();
        }

        // Every click is reported as handled, including other items and a null item.
        return true;
    }

    public MenuSaveListener(Toolbar toolbar, TextInputLayout city, TextInputLayout country, TextInputLayout latitude, TextInputLayout longitude, LocationInsertionDialog dialog) {
        this.toolbar = toolbar;
        this.city = city;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dialog = dialog;
    }
}
