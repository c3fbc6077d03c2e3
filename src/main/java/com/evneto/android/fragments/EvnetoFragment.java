/*
 * Base fragment that caches the application object and its REST client in onCreate for subclasses.
 * getEvnetoApplication re-reads the application from the activity on each call.
 */
package com.evneto.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evneto.android.Evneto;
import com.evneto.android.RestClient;

public class EvnetoFragment extends Fragment
{
    Evneto app;
    RestClient restClient;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assumes an attached activity in onCreate, which the fragment lifecycle provides.
        app = (Evneto) getActivity().getApplication();
        restClient = app.getRestClient();
    }

    public Evneto getEvnetoApplication()
    {
        Activity activity = getActivity();
        // Returns null while detached, so callers check it.
        return activity == null ? null : (Evneto) activity.getApplication();
    }

}
