/*
 * Routes the main screen's popup menu to other screens. The about and settings items each build an
 * explicit intent, from the activity's application context, for AboutActivity or SettingsActivity,
 * and start it from the held activity. A handled item returns true; any other id returns false,
 * which leaves the click unconsumed for other handlers.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import kotlin.jvm.internal.Intrinsics;

import org.ralvevo.alhaqq.prayertimes.AboutActivity;
import org.ralvevo.alhaqq.prayertimes.MainActivity;
import org.ralvevo.alhaqq.prayertimes.R;
import org.ralvevo.alhaqq.prayertimes.SettingsActivity;

public final class MainMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;

    public MainMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        Intent intent;
        Activity activity;

        Intrinsics.checkNotNullExpressionValue(it, "it");
        switch(it.getItemId()) {
        case R.id.about:
            intent = new Intent(this.activity.getApplicationContext(), AboutActivity.class);
            activity = this.activity;
            break;
        case R.id.settings:
            intent = new Intent(this.activity.getApplicationContext(), SettingsActivity.class);
            activity = this.activity;
            break;
        default:
            // Unknown ids return here, before startActivity, so an intent is always assigned when
            // it is started.
            return false;
        }

        activity.startActivity(intent);
        return true;
    }
}
