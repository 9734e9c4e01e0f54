/*
 * Hosts the licenses fragment and sends both the back key and the up arrow through popBackStackOn.
 * While fragments sit on the back stack, either input pops one and resets the title. With an empty
 * back stack, back falls through to the default behaviour and up finishes the activity.
 */
package org.ralvevo.alhaqq.prayertimes;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.qibla.licenses.LicensesFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LicensesActivity extends AppCompatActivity {
  public static final int ZERO = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_licenses);

    // Only on first creation; after recreation the fragment manager restores the fragment, so
    // adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      final ActionBar supportActionBar = getSupportActionBar();
      if (supportActionBar != null) {
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
      }

      FragmentManager supportFragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = supportFragmentManager.beginTransaction();
      transaction.replace(R.id.container, new LicensesFragment());
      transaction.commit();
    }
  }

  public final void popBackStackOn(Function0<Unit> elseDo) {
    FragmentManager supportFragmentManager = getSupportFragmentManager();
    // The title is restored before popping, since a fragment on the stack may have changed it.
    if (supportFragmentManager.getBackStackEntryCount() > ZERO) {
      final ActionBar supportActionBar = getSupportActionBar();
      if (supportActionBar != null) {
        String licenses = getString(R.string.licenses);
        supportActionBar.setTitle(licenses);
      }

      getSupportFragmentManager().popBackStack();
    } else {
      // Runs only when nothing is left to pop.
      elseDo.invoke();
    }
  }

  @Override
  public void onBackPressed() {
    popBackStackOn(new BackPressedAction());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    if (item.getItemId() != android.R.id.home) {
      handled = super.onOptionsItemSelected(item);
    } else {
      popBackStackOn(new FinishAction());
      handled = true;
    }

    return handled;
  }

  private final class BackPressedAction extends Lambda<Unit> implements Function0<Unit> {
    @Override
    public Unit invoke() {
      // Calls AppCompatActivity's onBackPressed rather than this class's override, which would
      // loop back into popBackStackOn.
      LicensesActivity.super.onBackPressed();
      return Unit.INSTANCE;
    }

    public BackPressedAction() {
      // ZERO is the arity passed to Lambda, matching the no-argument Function0.
      super(ZERO);
    }
  }

  private final class FinishAction extends Lambda<Unit> implements Function0<Unit> {
    @Override
    public Unit invoke() {
      LicensesActivity.this.finish();
      return Unit.INSTANCE;
    }

    public FinishAction() {
      super(ZERO);
    }
  }
}
