/*
 * Turns plain string account entries into list rows by splitting each string into server and login
 * text. The row whose string equals the last successful URL in preferences is highlighted while
 * the user is logged in. Edit mode works the same way as in the UserAccount adapter. Removing an
 * entry deletes the string from the fragment's shared static array and from this adapter, saves
 * the array through BitrixMobileAccounts.update, and then updates the empty-state view on the UI
 * thread.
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
import com.midavel.android.utils.AndroidCompatibility;

public class AccountAdapterBitrixMobile extends ArrayAdapter<String> {
    private static final int viewResourceId = R.layout.account_list_item_bitrix_mobile;
    private boolean showEditControls = false;
    private final LayoutInflater layoutInflater = AppActivity.instance.getLayoutInflater();

    public AccountAdapterBitrixMobile() {
        super(AppActivity.instance, viewResourceId);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = layoutInflater.inflate(viewResourceId, parent, false);
        TextView serverText = (TextView) rowView.findViewById(R.id.server);
        TextView loginText = (TextView) rowView.findViewById(R.id.login);

        LinearLayout rootLayout = (LinearLayout) rowView.findViewById(R.id.rootLayout);
        ImageView removeButton = (ImageView) rowView.findViewById(R.id.removeButton);
        ImageView checkmarkImage = (ImageView) rowView.findViewById(R.id.checkmarkImage);
        ImageView editButton = (ImageView) rowView.findViewById(R.id.editButton);

        final String account = getItem(position);
        // entries look like "http://<server>/<login>"
        String[] parts = account.replace("http://", "").split("/");
        serverText.setText(parts[0]);
        // An entry with no slash gets an empty login.
        loginText.setText(parts.length > 1 ? parts[1] : "");

        String currentAccount = AppActivity.instance.mPref.getLastSuccessUrl();
        boolean loggedIn = AppActivity.instance.mPref.getAuthStatus();
        // This is an exact string comparison, so an entry matches only when it is written exactly
        // like the stored URL.
        boolean currentAccountIsActive = loggedIn && currentAccount != null && account.equals(currentAccount);

        // Edit mode always uses the plain background, so the current entry is highlighted only
        // outside edit mode.
        if (showEditControls) {
            AndroidCompatibility.setViewBackground(
                    rootLayout,
                    AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
        } else {
            if (currentAccountIsActive) {
                AndroidCompatibility.setViewBackground(
                        rootLayout,
                        AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_current_states));
            } else {
                AndroidCompatibility.setViewBackground(
                        rootLayout,
                        AppActivity.instance.getResources().getDrawable(R.drawable.user_profile_states));
            }
        }

        removeButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);

        checkmarkImage.setImageResource(currentAccountIsActive ? R.drawable.menu_icon_check_gray : R.drawable.menu_icon_check_empty);
        checkmarkImage.setVisibility(showEditControls ? View.GONE : View.VISIBLE);

        editButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The static array is changed first, then the adapter's own copy, because update
                // saves the array and the empty check below reads it.
                BitrixMobileAccountsFragment.array.remove(getItem(position));
                // ArrayAdapter.remove notifies the list by default, so the rows redraw without the
                // removed entry.
                remove(getItem(position));
                BitrixMobileAccounts.update(AppActivity.instance, BitrixMobileAccountsFragment.array);
                // The empty-state toggle is posted to the UI thread through the activity.
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BitrixMobileAccountsFragment.showOrNotDummy(
                                BitrixMobileAccountsFragment.array.isEmpty());
                    }
                });
            }
        });
        return rowView;
    }

    public void setShowEditControls(boolean showEditControls) {
        this.showEditControls = showEditControls;
        notifyDataSetChanged();
    }
}
