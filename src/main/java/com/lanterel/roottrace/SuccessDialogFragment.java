/*
 * Shows the verification-success dialog for the scan that the hosting VerifyQrCodeActivity
 * currently holds. onCreateView inflates the layout, takes the ScanData from the host activity,
 * writes the asset code into the QR text and attaches this fragment as the click listener for two
 * views. Tapping close dismisses the dialog. Tapping more info splits the product details into two
 * comma-separated parts and opens QrCodeInfoActivity with a web link built from them and the asset
 * code. If the split does not give exactly two parts, a toast is shown instead.
 */
package com.lanterel.roottrace;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvotra.smartdna6.Communicators.ScanData;

import java.util.Arrays;
import java.util.List;

public class SuccessDialogFragment extends DialogFragment implements View.OnClickListener {

    private VerifyQrCodeActivity context;
    private ScanData scanData;
    private ImageView closeDialog;
    private TextView moreInfo, tvQrCode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_success, container, false);
        // getData must run before initView, because setDataToView reads scanData. The host clears
        // its scan only after executing pending fragment transactions, so the scan is expected to
        // still be present here.
        getData();
        initView(view);
        return view;
    }

    private void getData() {
        // The cast ties this fragment to VerifyQrCodeActivity; any other host activity throws
        // ClassCastException.
        context = (VerifyQrCodeActivity) getActivity();
        scanData = context.getScanData();
    }

    private void initView(View view) {
        closeDialog = view.findViewById(R.id.closeDialog);
        moreInfo = view.findViewById(R.id.moreInfo);
        tvQrCode = view.findViewById(R.id.tvQrCode);
        setDataToView();
        initListeners();
    }

    private void setDataToView() {
        // The asset code fills the format argument of the qr_code_verified string resource.
        tvQrCode.setText(getString(R.string.qr_code_verified, scanData.getAssetCode()));
    }

    private void initListeners() {
        closeDialog.setOnClickListener(this);
        moreInfo.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.closeDialog:
                dismiss();
                break;

            case R.id.moreInfo:
                Intent intent = new Intent(getActivity(), QrCodeInfoActivity.class);
                // Product details are expected as "<fc>,<bn>"
                List<String> list = Arrays.asList(scanData.getProductDetails().split(","));
                // Example: "F12,B7" splits into ["F12","B7"] and opens the link. "F12" or "a,b,c"
                // gives one or three parts and shows the toast. "F12," also gives one part,
                // because String.split drops trailing empty strings.
                if (list.isEmpty() || list.size() != 2) {
                    Toast.makeText(context, "No product details found!!", Toast.LENGTH_LONG).show();
                } else {
                    // The order differs from the split: the second part becomes bn, the asset code
                    // becomes qrc and the first part becomes fc.
                    intent.putExtra("webLink", "http://trace-qa.example/rootDetails?bn="+list.get(1)+"&qrc="+scanData.getAssetCode()+"&fc="+list.get(0));
                    startActivity(intent);
                }
                break;

        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // Adding with only a tag, and no container id, attaches the fragment without placing a
            // view in the activity layout; the DialogFragment shows its own window.
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            // Committing after the host state was saved throws; the dialog is then not shown
            Log.d("", "Exception", e);
        }
    }
}
