/*
 * Turns stored UserAccount items into list rows showing login, host with port, an image for HTTPS
 * servers and the avatar. A row is marked as current only when it equals the account rebuilt from
 * preferences and the auth status is on. setShowEditControls switches every row between a
 * checkmark and the remove and edit buttons. Removal goes through AccountStorage, which notifies
 * its observer, and then static helpers of the accounts fragment update the empty-state view.
 */
package com.midavel.android.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.utils.AndroidCompatibility;

public class AccountAdapter extends ArrayAdapter<UserAccount> {
    private static final int viewResourceId = R.layout.account_list_item;
    /**
     * Static, so one updater serves every instance of this adapter.
     */
    private static ImageUpdater imageUpdater = new ImageUpdater(true);
    private boolean showEditControls = false;
    /**
     * Read from AppActivity.instance when the adapter is built, so that activity must already
     * exist.
     */
    private final LayoutInflater layoutInflater = AppActivity.instance.getLayoutInflater();

    public AccountAdapter() {
        super(AppActivity.instance, viewResourceId);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserAccount account = getItem(position);
        View rowView = layoutInflater.inflate(viewResourceId, parent, false);
        TextView loginText = (TextView) rowView.findViewById(R.id.login);
        TextView serverText = (TextView) rowView.findViewById(R.id.server);
        ImageView secureImage = (ImageView) rowView.findViewById(R.id.secureImage);
        LinearLayout rootLayout = (LinearLayout) rowView.findViewById(R.id.rootLayout);
        ImageView checkmarkImage = (ImageView) rowView.findViewById(R.id.checkmarkImage);

        loginText.setText(account.login);
        serverText.setText(account.getServerWithPort());
        // The protocol must equal the exact string "https" for the image to show. Any other
        // protocol hides it without leaving space.
        secureImage.setVisibility(account.serverUrl.getProtocol().equals("https") ? View.VISIBLE : View.GONE);

        // Preferences are read again for each row. The match uses Account.equals, so only server
        // URL and login are compared.
        UserAccount currentAccount = AccountStorage.fromPreferences();
        boolean loggedIn = AppActivity.instance.mPref.getAuthStatus();
        boolean currentAccountIsActive = loggedIn && currentAccount != null && account.equals(currentAccount);

        // In edit mode every row gets the plain background, so the current-account highlight
        // appears only in normal mode.
        if (showEditControls) {
            AndroidCompatibility.setViewBackground(
                    rootLayout,
                    AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
        } else {
            if (currentAccountIsActive) {
                AndroidCompatibility.setViewBackground(rootLayout,
                        AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_current_states));
            } else {
                AndroidCompatibility.setViewBackground(rootLayout,
                        AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
            }
        }

        checkmarkImage.setImageResource(currentAccountIsActive ? R.drawable.menu_icon_check_gray : R.drawable.menu_icon_check_empty);

        ImageView removeButton = (ImageView) rowView.findViewById(R.id.removeButton);
        removeButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);
        // Edit mode shows the remove button and hides the checkmark, and normal mode does the
        // reverse.
        checkmarkImage.setVisibility(showEditControls ? View.GONE : View.VISIBLE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key interceptor is registered before removal, and the empty-state check runs
                // afterwards, so it sees the list without this account.
                Bitrix24AccountsFragment.registerKeyInterceptorAfterRemoveAccount();
                // If the removed account equals the current one, AccountStorage marks it as
                // deleted and clears the authorization data.
                AccountStorage.remove(getItem(position));
                Bitrix24AccountsFragment.showOrNotDummy(AccountStorage.isEmpty());
            }
        });

        View editButton = rowView.findViewById(R.id.editButton);
        editButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);

        ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar);
        if (account.avatarUrl != null) {
            // The URL is stored in the view's tag before the load starts, and tag checking is
            // turned off for this update.
            avatar.setTag(R.id.imageUpdaterUrlTag, account.avatarUrl.toString());
            imageUpdater.updateSilently(account.avatarUrl.toString(),
                    avatar, ImageUpdater.TagChecking.DISABLE);
        }

        return rowView;
    }

    public void setShowEditControls(boolean showEditControls) {
        this.showEditControls = showEditControls;
        // Makes the list call getView again, so the visible rows pick up the new mode.
        notifyDataSetChanged();
    }
}
