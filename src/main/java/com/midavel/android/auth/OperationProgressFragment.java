/*
 * Shows an operation's progress screen from the operation_progress layout with a message taken
 * from its arguments; the message line is hidden when the string is empty.
 */
package com.midavel.android.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;

public class OperationProgressFragment extends Fragment {

	public static final String ARGS_MESSAGE = "message";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.operation_progress, container, false);
		TextView messageView = (TextView) view
				.findViewById(R.id.messageTextView);
		// Arguments must be set and hold a string under ARGS_MESSAGE, otherwise this line or the
		// isEmpty call throws.
		String message = getArguments().getString(ARGS_MESSAGE);
		messageView.setText(message);
		messageView
				.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
		return view;
	}

}
