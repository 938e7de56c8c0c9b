package com.lanterel.roottrace;

import androidx.fragment.app.DialogFragment;

// SKELETON: to be written.
public class PhoneConfigFailureDialogFragment extends DialogFragment {
}
