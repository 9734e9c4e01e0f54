/*
 * Saves a new location when the dialog's save item is tapped. It reads and trims the four fields
 * and checks them with the same patterns LocationValidator uses. On success it inserts a Location
 * row in a database transaction on a one-off background thread, tells the dialog's listener and
 * posts a confirmation toast to the main thread, while the dialog closes immediately. On failure
 * it marks each field valid or invalid and shows a form-level toast instead.
 */
package app.menu.location;

import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.room.RoomDatabase;

import app.qibla.prayer.times.data.Location;
import app.qibla.prayer.times.data.LocationDao;
import app.qibla.prayer.times.data.LocationDaoImpl;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.text.StringsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.ralvevo.alhaqq.prayertimes.R;

public final class MenuSaveListener implements Toolbar.OnMenuItemClickListener {

    /**
     * Used only for a context to show toasts.
     */
    public final Toolbar toolbar;
    public final TextInputLayout city;
    public final TextInputLayout country;
    public final TextInputLayout latitude;
    public final TextInputLayout longitude;
    public final LocationInsertionDialog dialog;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Clicks on any other item skip all of this but still reach the final return true.
        if (item != null && item.getItemId() == R.id.action_save) {
            TextInputLayout cityLayout = this.city;
            EditText cityEdit = cityLayout.getEditText();
            // Each value is trimmed here, so surrounding spaces are neither validated nor stored.
            final String cityName = StringsKt.trim(String.valueOf(cityEdit != null ? cityEdit.getText() : null)).toString();
            TextInputLayout countryLayout = this.country;
            EditText countryEdit = countryLayout.getEditText();
            final String countryName = StringsKt.trim(String.valueOf(countryEdit != null ? countryEdit.getText() : null)).toString();
            TextInputLayout latitudeLayout = this.latitude;
            EditText latitudeEdit = latitudeLayout.getEditText();
            final String latitudeText = StringsKt.trim(String.valueOf(latitudeEdit != null ? latitudeEdit.getText() : null)).toString();
            TextInputLayout longitudeLayout = this.longitude;
            EditText longitudeEdit = longitudeLayout.getEditText();
            final String longitudeText = StringsKt.trim(String.valueOf(longitudeEdit != null ? longitudeEdit.getText() : null)).toString();

            // All four checks must pass before anything is saved; && stops at the first failure,
            // and the failure branch below re-tests every field.
            if (Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(StringsKt.trim(cityName).toString()).matches()
                    && Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(StringsKt.trim(countryName).toString()).matches()
                    && Pattern.compile("^-(68|6[0-7]((,|\\.)\\d+)?|[1-5]?[0-9]((,|\\.)\\d+)?)|(75|7[0-4]((,|\\.)\\d+)?|[1-6]?[0-9]((,|\\.)\\d+)?)$").matcher(latitudeText).matches()
                    && Pattern.compile("^-?(180|1[0-7][0-9]((,|\\.)\\d+)?|[1-9]?[0-9]((,|\\.)\\d+)?)$").matcher(longitudeText).matches()) {
                // A new single-thread executor takes the insert off the main thread; calling
                // shutdown right after execute lets the queued task finish and then ends the
                // thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        LocationDao dao = MenuSaveListener.this.dialog.dao;
                        // The inputs may use a comma as decimal separator
                        Location location = new Location(0, countryName, cityName,
                                Double.parseDouble(latitudeText.replace(',', '.')),
                                Double.parseDouble(longitudeText.replace(',', '.')), 0.0, 1);
                        // The cast reaches the implementation's database and insert adapter
                        // directly; any other LocationDao implementation would throw
                        // ClassCastException here.
                        LocationDaoImpl daoImpl = (LocationDaoImpl) dao;
                        // Fails early if this thread is inside a suspending Room transaction,
                        // where this blocking path must not run.
                        daoImpl.database.assertNotSuspendingTransaction();
                        RoomDatabase database = daoImpl.database;
                        // Insert the location inside a transaction
                        database.beginTransaction();
                        // setTransactionSuccessful before endTransaction commits the insert; if
                        // insert throws, the finally block ends the transaction uncommitted and
                        // the exception stops the task before onDismiss.
                        try {
                            daoImpl.insertAdapter.insert(location);
                            daoImpl.database.setTransactionSuccessful();
                        } finally {
                            daoImpl.database.endTransaction();
                        }
                        // The listener runs on the executor thread, only after the commit.
                        MenuSaveListener.this.dialog.listener.onDismiss();
                        // A toast needs a looper thread, so the confirmation is posted to the main
                        // looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(MenuSaveListener.this.toolbar.getContext(),
                                        MenuSaveListener.this.toolbar.getContext().getString(R.string.location_added), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                });
                executor.shutdown();
                // The dialog closes without waiting for the insert, so it can vanish before the
                // row is written.
                this.dialog.dismiss();
                return true;
            }

            // Each field is rechecked separately, so every invalid one shows the error and every
            // valid one clears it; e.g. city "Paris" with latitude "80" marks only latitude.
            TextInputLayout cityField = this.city;
            cityField.setError(Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(StringsKt.trim(cityName).toString()).matches()
                    ? null : this.dialog.getString(R.string.invalid));
            TextInputLayout countryField = this.country;
            countryField.setError(Pattern.compile("[^%</>{}@_#&\"()\\[\\]\\\\^+=*!?;`]+").matcher(StringsKt.trim(countryName).toString()).matches()
                    ? null : this.dialog.getString(R.string.invalid));
            TextInputLayout latitudeField = this.latitude;
            latitudeField.setError(Pattern.compile("^-(68|6[0-7]((,|\\.)\\d+)?|[1-5]?[0-9]((,|\\.)\\d+)?)|(75|7[0-4]((,|\\.)\\d+)?|[1-6]?[0-9]((,|\\.)\\d+)?)$").matcher(latitudeText).matches()
                    ? null : this.dialog.getString(R.string.invalid));
            TextInputLayout longitudeField = this.longitude;
            longitudeField.setError(Pattern.compile("^-?(180|1[0-7][0-9]((,|\\.)\\d+)?|[1-9]?[0-9]((,|\\.)\\d+)?)$").matcher(longitudeText).matches()
                    ? null : this.dialog.getString(R.string.invalid));
            // A summary toast is shown in addition to the per-field errors.
            Toast.makeText(this.toolbar.getContext(), this.dialog.getString(R.string.invalid_form), Toast.LENGTH_SHORT).show();
        }

        // True for unrelated items and failed saves alike, so the click is always consumed here.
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
