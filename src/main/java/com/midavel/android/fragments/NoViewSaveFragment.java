package com.midavel.android.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the full-screen fragments shown through TopmostFragments. Nothing of their views is
 * restored: AppActivity restarts the app instead of restoring saved state.
 */
public abstract class NoViewSaveFragment extends Fragment {
}
