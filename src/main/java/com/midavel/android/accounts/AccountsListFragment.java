/*
 * Abstract base for an account list screen. It inflates a layout chosen by the subclass and wires
 * the add button, the two work-mode controls and the list items to itself. Clicks are forwarded to
 * abstract hooks. Switching work mode flips a ViewFlipper, hides or shows the add button and
 * passes the toggled edit flag to setEditMode. setRootViewResource must be called before
 * onCreateView, because the layout id is read there.
 */
package com.midavel.android.accounts;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.fragments.NoViewSaveFragment;
import com.midavel.android.utils.AndroidCompatibility;

public abstract class AccountsListFragment
		extends NoViewSaveFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Layout id inflated by onCreateView; it stays 0 unless a subclass sets it first.
	 */
	private int rootViewResource;
	private RelativeLayout actionBar;
	private ImageView addButton;
	private ViewFlipper workModeFlipper;
	private ImageView workModeButton;
	private TextView workModeTextView;
	private ListView accountList;

	/**
	 * Read once when the class is initialised, so it holds whatever AppActivity.instance was at
	 * that moment, and every subclass shares it.
	 */
	static final AppActivity activity = AppActivity.instance;
	/**
	 * Static, so it points at the placeholder of the most recently created view, and
	 * showOrNotDummy can reach it without an instance.
	 */
	private static TextView txtDummy;
	/**
	 * True while edit mode is on; it is flipped only inside isChecked.
	 */
	boolean isEditButtonChecked;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(rootViewResource, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
		addButton = (ImageView) view.findViewById(R.id.addButton);
		workModeFlipper = (ViewFlipper) view.findViewById(R.id.workModeFlipper);
		workModeButton = (ImageView) view.findViewById(R.id.workModeButton);
		workModeTextView = (TextView) view.findViewById(R.id.workModeTextView);
		accountList = (ListView) view.findViewById(R.id.accountList);
		txtDummy = (TextView) view.findViewById(R.id.txtDummy);

		addButton.setOnClickListener(this);
		workModeButton.setOnClickListener(this);
		workModeTextView.setOnClickListener(this);
		accountList.setOnItemClickListener(this);
	}

	public abstract void onClickAddButton(View view);
	public abstract void onClickItemList(
			AdapterView<?> parent,
			View view,
			int position,
			long id);
	public abstract void setEditMode(boolean isChecked);

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.addButton) {
			onClickAddButton(view);
		} else if (id == R.id.workModeButton) {
			// isChecked flips the flag. From false it becomes true and returns true, so the
			// flipper advances, the add button hides and setEditMode(true) runs.
			if (isChecked()) {
				getWorkModeFlipper().showNext();
				getAddButton().setVisibility(View.INVISIBLE);
				setEditMode(isEditButtonChecked);
			}
		} else if (id == R.id.workModeTextView) {
			// From true the flag becomes false and isChecked returns false, so the flipper goes
			// back, the add button reappears and setEditMode(false) runs.
			if (!isChecked()) {
				workModeFlipper.showPrevious();
				addButton.setVisibility(View.VISIBLE);
				setEditMode(isEditButtonChecked);
			}
		}
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent,
			View view,
			int position,
			long id) {
		onClickItemList(parent, view, position, id);
	}

	public void setActionBarBackground(final Drawable background) {
		// Posted to the UI thread so callers on other threads can change the bar's background.
		activity.runOnUiThread(
			() -> AndroidCompatibility.setViewBackground(actionBar, background));
	}

	/**
	 * Toggles isEditButtonChecked and returns the new value. Every call changes state, so it must
	 * be called once per click.
	 */
	public boolean isChecked() {
		boolean result;
		if (isEditButtonChecked) {
			isEditButtonChecked = false;
			result = false;
		} else {
			isEditButtonChecked = true;
			result = true;
		}
		return result;
	}

	public ImageView getAddButton() {
		return addButton;
	}

	public ViewFlipper getWorkModeFlipper() {
		return workModeFlipper;
	}

	public ImageView getWorkModeButton() {
		return workModeButton;
	}

	public TextView getWorkModeTextView() {
		return workModeTextView;
	}

	public ListView getAccountList() {
		return accountList;
	}

	public void setRootViewResource(int rootViewResource) {
		this.rootViewResource = rootViewResource;
	}

	public static void showOrNotDummy(final boolean showDummy) {
		final TextView dummy = txtDummy;
		// Null until some view has been created; after that the visibility change is posted to the
		// UI thread.
		if(dummy != null) {
			activity.runOnUiThread(
				() -> dummy.setVisibility(showDummy ? View.VISIBLE : View.GONE));
		}
	}
}
