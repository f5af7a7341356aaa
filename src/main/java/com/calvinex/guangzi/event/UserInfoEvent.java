/*
 * Event wrapping a UserInfo reference, stored as given without copying or null checks.
 */
package com.calvinex.guangzi.event;

import com.calvinex.guangzi.aidl.UserInfo;

public class UserInfoEvent {

    private final UserInfo mUserInfo;

    public UserInfoEvent(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }
}
