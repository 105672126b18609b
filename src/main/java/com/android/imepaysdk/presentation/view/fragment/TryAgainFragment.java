/*
 * Shows a message with two actions. Cancel finishes the host activity, while try again hands a
 * stored fragment id back to the host through TryAgainFragmentListener.onTryAgain. The id and the
 * message come from the fragment arguments under "callerId" and "tryAgainMessage"; they are read
 * in onCreateView and the message is shown in onViewCreated.
 */
package com.android.imepaysdk.presentation.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.imepaysdk.R;
import com.android.imepaysdk.presentation.abs.BaseFragmentListener;

/**
 * Fragment showing a message with options to retry or cancel
 */
public final class TryAgainFragment extends BaseFragment {

    Context context;
    TryAgainFragmentListener caller;
    Bundle data;
    /**
     * -1 means there is no fragment to return to. It stays -1 only when there are no arguments at
     * all, since Bundle.getInt yields 0 for a missing key.
     */
    int fragmentId = -1;
    Button btnTryAgain;
    TextView btnCancel, txtMessage;
    String message = "";

    public TryAgainFragment() {
    }

    /**
     * Interfaces Callbacks
     * offer interface to interact with activity
     */
    public interface TryAgainFragmentListener extends BaseFragmentListener {
        /**
         * Called when the user wants to retry the transaction
         *
         * @param fragmentId Id of the fragment that will launch
         */
        public void onTryAgain(int fragmentId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tryagain, container, false);
        data = getArguments();

        btnTryAgain = view.findViewById(R.id.fragmentTryAgain_btnTryAgain);
        btnCancel = view.findViewById(R.id.resultFragmentCancelTxtView);
        txtMessage = view.findViewById(R.id.fragmentTryAgain_txtMessage);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTryAgain();
            }
        });


        // Read after the click listeners are set, but the buttons only use fragmentId when
        // clicked, so by then it is already populated.
        if (data != null) {
            fragmentId = data.getInt("callerId");
            message = data.getString("tryAgainMessage");
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // message is filled in onCreateView, so setting the text here always sees the argument
        // value.
        txtMessage.setText(message);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context ctx) {
        context = ctx;
        super.onAttach(context);
        try {
            // A failed cast is only logged, leaving caller null.
            caller = (TryAgainFragmentListener) context;
        } catch (ClassCastException e) {
            Log.d("", context.getClass().getSimpleName() + "didn't implement TryAgainFragmentListener listener");
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        context = activity;
        super.onAttach(activity);
        try {
            caller = (TryAgainFragmentListener) context;
        } catch (ClassCastException e) {
            Log.d("", context.getClass().getSimpleName() + "didn't implement TryAgainFragmentListener listener");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void onCancel() {
        // Cancel bypasses the listener and closes the whole host activity.
        getActivity().finish();
    }


    private void onTryAgain() {
        // A missing target is treated as an error: with fragmentId still -1 the click throws
        // instead of calling the host.
        if (fragmentId != -1) {
            caller.onTryAgain(fragmentId);
        } else {
            throw new IllegalArgumentException("No fragment to redirect, Fragment Id: " + fragmentId);
        }
    }


}
