package com.android.imepaysdk.presentation.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.imepaysdk.R;

public class DownloadImePayFragment extends BaseFragment implements View.OnClickListener {

    Button download;
    TextView desc;
    Bundle bundle;
    int status;
    String description;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dowload_imepay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        download = view.findViewById(R.id.btn_downloadImepay);
        desc = view.findViewById(R.id.tv_desc);

        init();
    }

    public void init(){
        hideKeyboard();
        // Arguments are required; without them getArguments returns null and getInt throws.
        bundle = getArguments();
        status = bundle.getInt("Status");
        description = bundle.getString("Description");

        showDescription(status, description);

        download.setOnClickListener(this);
    }

    private void showDescription(int status, String description){
        // 102 and 103 show the button with its layout label, 104 hides it but keeps its space
        // (INVISIBLE), 105 shows it relabelled with R.string.add_now; any other status leaves text
        // and button as laid out.
        switch (status){
            case 102:
            case 103:
                desc.setText(description);
                download.setVisibility(View.VISIBLE);
                break;
            case 104:
                desc.setText(description);
                download.setVisibility(View.INVISIBLE);
                break;
            case 105:
                desc.setText(description);
                download.setVisibility(View.VISIBLE);
                download.setText(R.string.add_now);
                break;
        }
    }

    private final String IMEPAY_PACKAGE_NAME = "com.swifttechnology.imepay";

    @Override
    public void onClick(View v) {
        try {
            if (isPackageInstalled(getContext())) {
                startActivity(getContext().getPackageManager().getLaunchIntentForPackage(IMEPAY_PACKAGE_NAME));
            } else {
                String url = "market://details?id=" + IMEPAY_PACKAGE_NAME;
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(url));
                startActivity(i);
            }

        } catch (Exception e) {
            Toast.makeText(getContext(), "The wallet app could not be opened.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks PackageManager for the package with no flags; NameNotFoundException means it is not
     * installed.
     */
    private boolean isPackageInstalled(Context mContext) {
        try {
            mContext.getPackageManager().getPackageInfo(IMEPAY_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
