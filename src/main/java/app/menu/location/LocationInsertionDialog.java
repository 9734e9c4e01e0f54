/*
 * Presents a full-screen dialog for entering a new location by city, country, latitude and
 * longitude. When the view is created, each field's edit text gets a watcher that re-checks the
 * text after every change and shows or clears an error on its layout. The toolbar's navigation
 * button dismisses the dialog, and its save item goes to MenuSaveListener, which reads the dao and
 * listener held here. onStart stretches the dialog window to fill the screen and applies a slide
 * animation.
 */
package app.menu.location;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.qibla.prayer.times.data.LocationDao;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.ralvevo.alhaqq.prayertimes.R;

public final class LocationInsertionDialog extends DialogFragment {

    /**
     * Storage target for new locations; MenuSaveListener reads it from its background save thread.
     */
    public final LocationDao dao;

    /**
     * MenuSaveListener calls this once an insert has been committed, from the executor thread
     * rather than the main thread.
     */
    public final LocationInsertionDialog.DismissListener listener;

    /**
     * Holds one shared Defaults instance, built with a null marker argument.
     */
    public static final class Validators {

        public static final Validators.Defaults INSTANCE = new Validators.Defaults((DefaultConstructorMarker) null);

        public static final class Defaults {

            public Defaults(DefaultConstructorMarker marker) {
            }
        }
    }

    /**
     * Checks one field after each edit and puts the given error message on its layout when the
     * validator rejects the text, clearing the error otherwise.
     */
    public static final class ValidatingTextWatcher implements TextWatcher {

        public final TextInputLayout layout;
        public final String error;
        public final Function1<String, Boolean> validator;

        @SuppressWarnings("unchecked")
        public ValidatingTextWatcher(TextInputLayout textInputLayout, String error, Function1<? super String, Boolean> isValid) {
            Intrinsics.checkNotNullParameter(textInputLayout, "textInputLayout");
            Intrinsics.checkNotNullParameter(error, "error");
            Intrinsics.checkNotNullParameter(isValid, "isValid");
            this.layout = textInputLayout;
            this.error = error;
            // The cast only narrows the wildcard type; the validator is only ever invoked with a
            // String.
            this.validator = (Function1<String, Boolean>) isValid;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A null Editable is skipped, so any earlier error stays visible.
            if (editable != null) {
                TextInputLayout target = this.layout;
                String message;
                // Example with LATITUDE_VALIDATOR: "45.5" passes and clears the error, while "95"
                // fails because 9 cannot start a two-digit latitude, so the error appears.
                if (this.validator.invoke(editable.toString())) {
                    message = null;
                } else {
                    message = this.error;
                }

                // Passing null to setError removes the error display.
                target.setError((CharSequence)message);
            }

        }

        /**
         * Only the settled text matters, so this callback and onTextChanged do nothing.
         */
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    }

    /**
     * Supplied by the host; MenuSaveListener invokes onDismiss after a successful save, not on a
     * plain dismiss.
     */
    public interface DismissListener {

        void onDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the full-screen theme
        // to take effect.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_location_insertion_dialog, container, false);
        View field = v.findViewById(R.id.city);
        TextInputLayout city = (TextInputLayout)field;
        EditText editText = city.getEditText();
        String error;
        // A layout with no inner EditText gets no watcher, but it is still handed to the toolbar
        // listeners below.
        if (editText != null) {
            error = this.getString(R.string.invalid);
            // City and country share the name rule, which rejects symbols such as %, <, @,
            // brackets and quotes.
            Function1<String, Boolean> cityValidator = LocationValidator.NAME_VALIDATOR;
            editText.addTextChangedListener((TextWatcher)(new LocationInsertionDialog.ValidatingTextWatcher(city, error, cityValidator)));
        }

        field = v.findViewById(R.id.country);
        TextInputLayout country = (TextInputLayout)field;
        editText = country.getEditText();
        if (editText != null) {
            error = this.getString(R.string.invalid);
            Function1<String, Boolean> countryValidator = LocationValidator.NAME_VALIDATOR;
            editText.addTextChangedListener((TextWatcher)(new LocationInsertionDialog.ValidatingTextWatcher(country, error, countryValidator)));
        }

        field = v.findViewById(R.id.latitude);
        TextInputLayout latitude = (TextInputLayout)field;
        editText = latitude.getEditText();
        if (editText != null) {
            error = this.getString(R.string.invalid);
            // Latitude and longitude have their own range rules; LocationValidator documents the
            // accepted forms.
            Function1<String, Boolean> latitudeValidator = LocationValidator.LATITUDE_VALIDATOR;
            editText.addTextChangedListener((TextWatcher)(new LocationInsertionDialog.ValidatingTextWatcher(latitude, error, latitudeValidator)));
        }

        field = v.findViewById(R.id.longitude);
        TextInputLayout longitude = (TextInputLayout)field;
        editText = longitude.getEditText();
        if (editText != null) {
            error = this.getString(R.string.invalid);
            Function1<String, Boolean> longitudeValidator = LocationValidator.LONGITUDE_VALIDATOR;
            editText.addTextChangedListener((TextWatcher)(new LocationInsertionDialog.ValidatingTextWatcher(longitude, error, longitudeValidator)));
        }

        View toolbarView = v.findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar)toolbarView;
        // The navigation button closes the dialog without saving anything.
        toolbar.setNavigationOnClickListener((View.OnClickListener)(new DismissClickListener(city, country, latitude, longitude, this)));
        toolbar.setTitle((CharSequence)toolbar.getResources().getString(R.string.new_location));
        toolbar.inflateMenu(R.menu.location_insertion_dialog_menu);
        // The save item is handled by MenuSaveListener, which re-reads and re-validates all four
        // fields itself instead of relying on the watchers' shown errors.
        Toolbar.OnMenuItemClickListener menuListener = new MenuSaveListener(toolbar, city, country, latitude, longitude, this);
        toolbar.setOnMenuItemClickListener(menuListener);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is done after super.onStart() and is null-checked, since there may be no dialog or
        // window to size yet.
        Dialog dialog = this.getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            // -1 is MATCH_PARENT for both width and height, which makes the window cover the
            // screen.
            window.setLayout(-1, -1);
        }

        // The dialog and window are looked up again with the same null checks before the slide
        // animation is set.
        dialog = this.getDialog();
        window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setWindowAnimations(R.style.AppTheme_Slide);
        }

    }

    /**
     * Both arguments are required, and a null dao or listener fails here at construction.
     */
    public LocationInsertionDialog(LocationDao dao, LocationInsertionDialog.DismissListener listener) {
        super();
        Intrinsics.checkNotNullParameter(dao, "dao");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.dao = dao;
        this.listener = listener;
    }

    /**
     * This only defers to the superclass and releases nothing extra.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
