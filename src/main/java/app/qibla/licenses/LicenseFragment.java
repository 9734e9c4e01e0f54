package app.qibla.licenses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import org.ralvevo.alhaqq.prayertimes.R;

/**
 * license fragment class.
 * contains info about project open source licenses.
 */
public final class LicenseFragment extends Fragment {
    public String owner;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Arguments are optional. Without them, owner keeps its previous value, which is null on a
        // fresh fragment.
        final Bundle args = this.getArguments();
        if (args != null) {
            owner = args.getString("owner");
            args.getString("type");
            args.getInt("year");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        final View result = inflater.inflate(R.layout.fragment_license,
            container, false);
        final TextView license = (TextView) result.findViewById(R.id.license);
        // Owner is the only format argument for the apache_license string, so it must already be
        // filled from the arguments in onCreate by the time the view is built.
        Object[] params = new Object[] { owner };
        license.setText(getContext().getString(R.string.apache_license, params));
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
