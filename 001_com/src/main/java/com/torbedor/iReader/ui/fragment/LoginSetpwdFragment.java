/*
 * Shows a LoginViewSetPwd inside a ScrollView and passes the password the user enters to
 * SetPwdPresenter.submitPassword. newInstance stores the verify token and the forget-password flag
 * in the arguments; this class never reads them itself. The presenter is made in onAttach, so it
 * exists before the submit listener can run.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.SetPwdPresenter;

/**
 * Sets a new password with the verify token that the code step gave ("pcodeSid"), after a login by
 * code or in the forget password flow ("isForgetPwd").
 */
public class LoginSetpwdFragment extends BaseFragment<SetPwdPresenter> {

    public static LoginSetpwdFragment newInstance(String verifyToken, boolean isForgetPwd) {
        LoginSetpwdFragment fragment = new LoginSetpwdFragment();
        Bundle bundle = new Bundle();
        // Bundle.putString accepts null, so a null token is stored as is.
        bundle.putString("pcodeSid", verifyToken);
        bundle.putBoolean("isForgetPwd", isForgetPwd);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new SetPwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        // The view is local; the fragment keeps no other reference to it after the ScrollView
        // takes it.
        LoginViewSetPwd setPwdView = new LoginViewSetPwd(getActivity());
        setPwdView.setOnClickSubmitPwdListener(new LoginViewSetPwd.SubmitPwdListener() {
            @Override
            public void onSubmit(String pwd) {
                mPresenter.submitPassword(pwd);
            }
        });
        scrollView.addView(setPwdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }
}
