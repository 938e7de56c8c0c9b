package com.lanterel.roottrace;

import androidx.fragment.app.DialogFragment;

// SKELETON: to be written.
public class FailureDialogFragment extends DialogFragment {
}
