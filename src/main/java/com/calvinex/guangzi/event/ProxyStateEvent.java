package com.calvinex.guangzi.event;

import com.calvinex.guangzi.service.proxy.State;

public class ProxyStateEvent {

    private final State mStatus;

    public ProxyStateEvent(String mStatus) {
        this.mStatus = State.valueOf(mStatus);
    }

    public State getStatus() {
        return mStatus;
    }
}
