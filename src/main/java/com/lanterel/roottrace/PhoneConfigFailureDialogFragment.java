/*
 * Shows the fixed ScanMesseges.ASSET_VALID_QR message in a dialog that closes when its close icon
 * is tapped. Unlike the status failure dialog, it reads no arguments. onCreateView inflates the
 * layout, and initView binds the message and the listener before the view is returned.
 */
package com.lanterel.roottrace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lorvotra.smartdna6.Communicators.ScanMesseges;

/**
 * Dialog shown for a QR code that is valid when the phone cannot tell a photocopy from the
 * original label (ScanCodes.ASSET_VALID_QR).
 */
public class PhoneConfigFailureDialogFragment extends DialogFragment implements View.OnClickListener {

    private ImageView closeDialog;
    private TextView tvMessage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_phone_config, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        closeDialog = view.findViewById(R.id.closeDialog);
        tvMessage = view.findViewById(R.id.tvMessage);
        // The text is a constant, so every scan that opens this dialog shows the same message.
        tvMessage.setText(ScanMesseges.ASSET_VALID_QR);
        closeDialog.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the close icon's id dismisses the dialog, and other clicks are ignored.
        switch (view.getId()) {

            case R.id.closeDialog:
                dismiss();
                break;

        }
    }
}
