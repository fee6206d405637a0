package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationProgressFragmentTest {

    @Test
    public void progressLayoutShowsTheMessageOrOnlyTheSpinner() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        TextView message = show(activity, "Signing in");
        assertEquals("Signing in", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        assertEquals(View.GONE, show(activity, "").getVisibility());
    }

    private static TextView show(FragmentActivity activity, String message) {
        OperationProgressFragment fragment = new OperationProgressFragment();
        Bundle args = new Bundle();
        args.putString(OperationProgressFragment.ARGS_MESSAGE, message);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (TextView) fragment.getView().findViewById(R.id.messageTextView);
    }
}
