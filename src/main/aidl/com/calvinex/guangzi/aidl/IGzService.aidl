package com.calvinex.guangzi.aidl;

import com.calvinex.guangzi.aidl.IGzServiceCallback;
import com.calvinex.guangzi.aidl.UserInfo;

interface IGzService {
    String getVpnState();
    UserInfo getUserInfo();
    void registerCallback(IGzServiceCallback cb);
    void unregisterCallback(IGzServiceCallback cb);
}
