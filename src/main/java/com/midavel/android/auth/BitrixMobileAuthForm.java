/*
 * Shows the login form where the user types a portal server address or scans one from a QR code.
 * The form is one view, inflated once when the class loads and reused by every show and hide. Save
 * sends the trimmed address to an app-map download. On success that download hides the form and
 * starts the app in a new web page; on failure it removes the page and shows an error. The static
 * fields read AppActivity.instance, so the activity must exist before this class is first used.
 */
package com.midavel.android.auth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.barcodescanner.BarCodeScanner;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.net.DownloadAppMapJson;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;

import java.net.URL;

import org.json.JSONObject;

public class BitrixMobileAuthForm
{
  static AppActivity activity = AppActivity.instance;
  static LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  static View view = layoutInflater.inflate(R.layout.auth_form_bitrix_mobile, null);
  static Button btnSave;
  static EditText edTxtServer;

    public static void addNewUser() {
        // A null server URL clears the address field, so the form starts blank.
        showForm(null);
    }

    public static void editUser(String serverUrl) {
        showForm(serverUrl);
    }

    public static class AppMapJson extends DownloadAppMapJson {

        /**
         * Shows progress and adds a blank web page before the download. onPostExecute then either
         * starts the app in that page or removes it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            activity.setProgressVisibility(View.VISIBLE);
            AccountJoystick.onPage = true;

            WebViewFragment webFragment = new WebViewFragment("", activity);

            activity.getNavigator().addPage(webFragment);
        }

        /**
         * A null page data result means the server did not provide a usable app map; the blank
         * page goes, the form stays open and an error is shown.
         */
        protected void onPostExecute(JSONObject pageData) {
            super.onPostExecute(pageData);

            if (pageData != null) {
                BitrixMobileAuthForm.hideAuthForm();

                WebViewFragment webFragment = (WebViewFragment)activity.getNavigator().getCurrentPage();
                // The page added in onPreExecute is still on top, so getCurrentPage returns it and
                // the app starts there with the downloaded server's address.
                webFragment.fireStartApp(this.serverUrl.toString());
            } else {
                activity.setProgressVisibility(View.GONE);
                activity.getNavigator().removeTopPage();
                AccountJoystick.onPage = false;

                String title = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
                MessageBoxFragment.show(title, Utils.getResourceString(R.string.errorInvalidServer));
            }
        }
    }

    private static void showForm(String serverUrl) {
        // Adds the shared view to the topmost view group and locks the drawers so the user cannot
        // open them while the form is showing.
        ViewUtils.show(view, Utils.getAppTopMostViewGroup());
        activity.drawerController.lockDrawers();

        Button qrBtn = (Button) view.findViewById(R.id.qrcode_btn);
        edTxtServer = (EditText)view.findViewById(R.id.server);

        if (serverUrl != null) {
            edTxtServer.setText(serverUrl);
        } else {
            edTxtServer.setText(null);
        }

        btnSave = (Button)view.findViewById(R.id.buttonSave);
        // A new listener replaces the old one each time the form is shown, so clicks do not stack
        // up across shows.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();

                String title = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
                final String serverPort = edTxtServer.getText().toString();

                if (serverPort.isEmpty()) {
                    String message = Utils.getResourceString(R.string.errorAllFieldsMustBeFilled);
                    MessageBoxFragment.show(title, message);
                } else if (activity.isNetworkAvailable()) {
                    // The emptiness check uses the raw text, and the URL is built from the trimmed
                    // text.
                    URL url = Utils.makeValidUrl(serverPort.trim());
                    new AppMapJson().execute(url);
                } else {
                    String message = Utils.getResourceString(R.string.noInternetConnection);
                    MessageBoxFragment.show(title, message);
                }
            }
        });

        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BarCodeScanner.isScannerInstalled(activity)) {
                    Intent intent = BarCodeScanner.makeIntent();
                    // Sets the scanner's mode extra to QR_CODE_MODE, so it reads QR codes.
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    activity.startActivityForResult(intent, 48350);
                } else {
                    BarCodeScanner.showErrorDialog(activity);
                }

            }
        });
    }

    public static void hideAuthForm()
    {
        ViewUtils.hide(view);
    }

    private static void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the form view's window token, which closes a keyboard opened from the address
        // field.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
