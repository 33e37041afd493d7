/*
 * Base fragment with helpers that read the saved token and user name from shared preferences and
 * find the visible fragment. getVisibleFragment scans the activity's support FragmentManager list
 * in order and returns the first non-null visible fragment, or null when there is none.
 */
package com.beldanix.conentFrament;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.beldanix.utils.ShareDataUtils;

import java.util.List;

public class BaseFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    public BaseFragment() {
    }

    //获取从客户端保存的该用户的ValidateToken
    public String getUserToken() {
        // Same key that AccountCenterFrament reads and blanks on logout.
        return ShareDataUtils.getSharedStringData(getActivity(), "Os3J2PuS4WCQQlvqj");
    }

    //获取从客户端保存的该用户的用户名
    public String getUserName() {
        // Unlike AccountCenterFrament.getUserName, this has no fallback key.
        return ShareDataUtils.getSharedStringData(getActivity(), "W4wM5YavQ6Xd0hZz");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call only while attached to an activity, since this dereferences getActivity().
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

}
