package android.support.v7.app;

import android.support.v7.widget.Toolbar;

/**
 * Stand-in for appcompat-v7's ActionBarActivity (not served by the reachable registries): what
 * roboguice's RoboActionBarActivity and the app call, over support-v4's FragmentActivity.
 */
public class ActionBarActivity extends android.support.v4.app.FragmentActivity {

    private ActionBar supportActionBar;

    /** appcompat calls this after setContentView; RoboActionBarActivity overrides it to inject views. */
    public void onSupportContentChanged() {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        onSupportContentChanged();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        supportActionBar = toolbar == null ? null : new ActionBar(toolbar);
    }

    /** Null until a toolbar is set, as with appcompat's NoActionBar themes. */
    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }
}
