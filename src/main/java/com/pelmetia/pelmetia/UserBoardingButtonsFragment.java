/*
 * Shows login and signup buttons and forwards each click to the hosting activity as "login" or
 * "signup" through moveToBoardingIntent. onAttach captures the host, which must implement
 * BoardingButtonsListener or attaching fails.
 */
package com.pelmetia.pelmetia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class UserBoardingButtonsFragment extends Fragment {
    BoardingButtonsListener activityCommander;

    public interface BoardingButtonsListener {
        public void moveToBoardingIntent(String strToken);
    }

    /**
     * A host that does not implement the interface gets a ClassCastException whose message is the
     * host's toString. In the support library, super.onAttach(context) also calls
     * onAttach(Activity), so the field may be set twice to the same host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activityCommander=(BoardingButtonsListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            activityCommander=(BoardingButtonsListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.user_boarding_bottom_fragement, container, false);
        final Button loginButton=(Button)rootView.findViewById(R.id.loginBoardingButton);
        final Button signupButton=(Button)rootView.findViewById(R.id.singupBoardingButton);
        loginButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                loginButtonClicked(v);
            }
        });
        signupButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                signupButtonClicked(v);
            }
        });
        return rootView;
    }

    /**
     * activityCommander is null until onAttach, so these methods must run only after attach, as
     * they do from the click listeners.
     */
    public void loginButtonClicked(View v)
    {
        activityCommander.moveToBoardingIntent("login");
    }

    public void signupButtonClicked(View v)
    {
        activityCommander.moveToBoardingIntent("signup");
    }
}
