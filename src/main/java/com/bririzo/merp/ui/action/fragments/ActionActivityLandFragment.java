/*
 * An empty support-library Fragment subclass that adds no behaviour of its own.
 */
package com.bririzo.merp.ui.action.fragments;

import androidx.fragment.app.Fragment;

public class ActionActivityLandFragment extends Fragment {
}
