package org.ralvevo.alhaqq.prayertimes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.HashMap;

public final class AboutActivity extends AppCompatActivity {
  /**
   * Maps view ids to the views found for them; it is created on first lookup.
   */
  public HashMap<Integer, View> viewCache;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_about);

    ((FloatingActionButton) findCachedViewById(R.id.fab_licenses))
        .setOnClickListener(v -> startActivity(new Intent(this, LicensesActivity.class)));

    TextView appVersion = (TextView) findCachedViewById(R.id.app_version);
    appVersion.setText(getString(R.string.app_version, "0.9.21"));

    final int yearNow = Calendar.getInstance().get(Calendar.YEAR);
    // In 2020 this gives "2020"; in 2024 it gives "2020 - 2024".
    final String year = 2020 == yearNow ? "2020" : "2020 - " + yearNow;
    final String copyrights = "\u00A9 " + year + " Example Labs. " + getString(R.string.rights) + '.';
    ((TextView) findCachedViewById(R.id.copyrights)).setText(copyrights);
  }

  // Looks up a view by id once and keeps it for later calls
  public View findCachedViewById(int id) {
    if (viewCache == null) {
      viewCache = new HashMap<>();
    }
    View view = viewCache.get(id);
    // A null from findViewById is stored too, but get then returns null again, so a missing view
    // is looked up on every call.
    if (view == null) {
      view = findViewById(id);
      viewCache.put(id, view);
    }
    return view;
  }
}
