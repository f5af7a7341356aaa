package com.calvinex.guangzi.aidl;

import com.calvinex.guangzi.aidl.UserInfo;

interface IGzServiceCallback {
    void onUserSignInSuccess();
    void onUserSignInFailure(int code, String msg);
    void onUserInfoUpdate(in UserInfo info);
    void onVpnStateUpdate(int state, String msg);
    void onSwitchHostFailure(int code, String msg);
}
