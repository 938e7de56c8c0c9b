/*
 * Shows a failed scan's status in a dialog that closes when its close icon is tapped. onCreateView
 * inflates the layout, then getData stores the status, then initView binds the views, formats the
 * status into the text and sets the listener. That order matters, because setDataToView reads the
 * stored status.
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

/**
 * Failure dialog shown for a scan that is not verified; the status to show ("Tampered" or
 * "Duplicate") comes in its arguments under "Status".
 */
public class FailureDialogFragment extends DialogFragment implements View.OnClickListener {

    private String status;
    private ImageView closeDialog;
    private TextView tvStatus;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_failure, container, false);
        getData();
        initView(view);
        return view;
    }

    private void getData() {
        // The fragment must be given an arguments bundle, since getArguments() returns null
        // without one. A bundle with no "Status" key leaves status null.
        status = getArguments().getString("Status");
    }

    private void initView(View view) {
        closeDialog = view.findViewById(R.id.closeDialog);
        tvStatus = view.findViewById(R.id.tvStatus);
        setDataToView();
        initListeners();
    }

    private void setDataToView() {
        tvStatus.setText(getString(R.string.qr_code_failed, status));
    }

    private void initListeners() {
        closeDialog.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the close icon is handled. Any other view routed here does nothing.
        switch (view.getId()) {

            case R.id.closeDialog:
                dismiss();
                break;

        }
    }
}
