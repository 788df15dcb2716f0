/*
 * Lists user profiles that match the search text passed as the "Query" extra. The fragment uses
 * the query as the screen title, sends it URL-encoded as the q parameter of the users endpoint,
 * and its loadNextPage loads nothing and returns false.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedor.util.Logger;
import com.britemex.dakota.fragment.ProfileListFragment;

public class ProfileListSearchActivity extends SingleFragmentActivity<ProfileListSearchActivity.SearchedProfileListFragment> {
    private static Logger logger = Logger.getLogger(ProfileListSearchActivity.class);

    public static Intent createLink(Context ctx, String q) {
        Intent i = new Intent(ctx,ProfileListSearchActivity.class);
        i.putExtra("Query",q);
        return i;
    }


    @Override
    protected SearchedProfileListFragment createFragment() {
        return new SearchedProfileListFragment();
    }

    public static class SearchedProfileListFragment extends ProfileListFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            getCtx().setTitle(getArgumentString("Query"));
            return view;
        }

        @Override
        public String getURL() {
            // Uri.encode escapes reserved characters, so a query of "john smith" yields
            // "/users?q=john%20smith".
            return "/users?q="+Uri.encode(getArgumentString("Query"));
        }

        @Override
        protected boolean loadNextPage() throws Exception {
            return false;
        }
    }
}
