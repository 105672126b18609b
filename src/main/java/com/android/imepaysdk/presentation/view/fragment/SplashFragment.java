package com.android.imepaysdk.presentation.view.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.imepaysdk.R;
import com.android.imepaysdk.presentation.abs.BaseFragmentListener;
import com.android.imepaysdk.presentation.abs.IMEPayActivityContract;
import com.android.imepaysdk.presentation.abs.SplashFragmentContract;
import com.android.imepaysdk.presentation.presenter.SplashFragmentPresenterImpl;
import com.android.imepaysdk.presentation.view.activity.IMEPayActivity;

/**
 * Splash Fragment for Payment transaction
 */
public final class SplashFragment extends BaseFragment implements SplashFragmentContract.SplashFragmentViewContract {

    //MVP interface
    private SplashFragmentContract splashFragmentContract;

    //Caller Activity
    private SplashFragmentListener caller;

    //Context this fragment is attached to
    private Context context;

    //UI Motion Views
    private ImageView imgViewLogo;
    /**
     * Only this overlay is shown and hidden by showLoadingDialog; the progress bar is only tinted.
     */
    private View progressView;

    //ProgressBar UI Views
    private ProgressBar progressBar;

    // the logo's endless fade, ended in onDestroy
    private final AnimatorSet mAnimationSet = new AnimatorSet();

    // arguments
    private IMEPayActivity.ArgsModel params;

    //fragment constructor
    public SplashFragment() {
        // Created in the constructor, so the presenter exists before any lifecycle callback. It is
        // told about destruction in onDestroy.
        splashFragmentContract = new SplashFragmentPresenterImpl(this);
    }

    /**
     * Splash Fragment Listener interface callback
     */
    public interface SplashFragmentListener extends BaseFragmentListener {
        /**
         *  called when the splash process is completed
         * @param isSuccess   true if the splashprocess is successful else false
         * @param message    message accompanying with this result;
         */
        void onSplashProcessCompletion(boolean isSuccess, String message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        imgViewLogo = view.findViewById(R.id.fragmentSplash_imgViewLogo);
        progressBar = view.findViewById(R.id.fragmentSplash_prgBarLoading);
        progressView = view.findViewById(R.id.fragmentSplash_prgView);
        // Runs after progressBar is found, so the tint has a drawable to act on.
        setProgressBarRed();
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        //Animate the Logo of the SDK
        animateLogo();

        // Get the Params passed by the activity
        String uname = "";
        String password = "";
        String merchantCode = "";
        String merchantUrl = "";
        String amount = "";
        String refId = "";
        String module = "";
        String deliveryUrl = "";

        // params is null when the host does not implement SplashFragmentListener; empty strings
        // are then sent to the validation instead.
        if(params != null) {
            uname = params.getUser();
            password = params.getPassword();
            merchantCode = params.getMerchantCode();
            merchantUrl = params.getMerchantUrl();
            amount = params.getAmount();
            refId = params.getRefId();
            module = params.getModule();
            deliveryUrl = params.getDeliveryUrl();
        }
        //start splash process  by calling the validation method of the MVP
        splashFragmentContract.validateApplication(uname,password,merchantCode,merchantUrl,module,amount,refId,deliveryUrl);
        // The animation and validation start before the superclass callback runs.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * caller is set here and again in getDataFromActivity. If the cast fails, both stay unset and
     * only a log line is written.
     */
    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);
        context = ctx;
        try {
            caller = (SplashFragmentListener) context;
            //get the arguments from the activity
            getDataFromActivity(ctx);

        } catch (ClassCastException e) {
            Log.d("", context.getClass().getSimpleName() + "didn't implement SplashFragmentListener listener");
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            caller = (SplashFragmentListener) context;
            //get the arguments from the activity
            getDataFromActivity(activity);

        } catch (ClassCastException e) {
            Log.d("", context.getClass().getSimpleName() + "didn't implement SplashFragmentListener listener");
        }
    }


    // get the data from Arguments passed by the Activity
    private void getDataFromActivity(Context context) {
        try {
            caller = (SplashFragmentListener) context;
            //get the arguments from the activity
            params = caller.getArguments();

        } catch (ClassCastException e) {
            Log.d("", context.getClass().getSimpleName() + "didn't implement SplashFragmentListener listener");
        }
    }

    @Override
    public void showMessage(String message) {
        ((IMEPayActivityContract) getActivity()).showToast(message);
    }

    @Override
    public void showLoadingDialog(boolean action, String message) {
      if(action) {
          progressView.setVisibility(View.VISIBLE);
      }
      else {
          progressView.setVisibility(View.GONE);
      }
    }

    /**
     * Status -1 reports failure and 1 reports success; any other value is ignored and the host is
     * not notified.
     */
    @Override
    public void onApplicationValidated(String message, int STATUS) {

        switch (STATUS) {

            case -1:
                caller.onSplashProcessCompletion(false, message);
                break;

            case 1:
                caller.onSplashProcessCompletion(true, message);
                break;

        }
    }

    /**
     * Animates the logo by fading its alpha out and back in, repeating until the fragment is destroyed.
     */
    public void animateLogo() {
        // One cycle fades from full to 30% opacity over 1200 ms, then back over 1500 ms: 2700 ms
        // per cycle.
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(imgViewLogo, "alpha", 1.0f, 0.30f);
        alphaAnimation.setDuration(1200);
        ObjectAnimator alphaAnimation2 = ObjectAnimator.ofFloat(imgViewLogo, "alpha", 0.30f, 1.0f);
        alphaAnimation2.setDuration(1500);
        alphaAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // The fade-in starts only after the fade-out ends.
        mAnimationSet.play(alphaAnimation2).after(alphaAnimation);

        // Every end restarts the set. cancel() also calls onAnimationEnd, so onDestroy removes this
        // listener before it cancels the set.
        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimationSet.start();
            }
        });

        mAnimationSet.start();
    }

    /**
     * Tint the progressBar with the primary color
     */
    private void setProgressBarRed() {
        // getColor(int) without a theme is used below API 23 (M). From M onward the overload with
        // a theme is called with null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ime_paycolorPrimary), PorterDuff.Mode.SRC_IN);
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ime_paycolorPrimary, null), PorterDuff.Mode.SRC_IN);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mAnimationSet.removeAllListeners();
        mAnimationSet.cancel();
        //notify the mvp for the fragment destruction
        splashFragmentContract.onFragmentDestroy();
    }
}
