/*
 * Event carrying a proxy State, converted from its name once by State.valueOf when constructed.
 */
package com.calvinex.guangzi.event;

import com.calvinex.guangzi.service.proxy.State;

public class ProxyStateEvent {

    private final State mStatus;

    public ProxyStateEvent(String status) {
        this.mStatus = State.valueOf(status);
    }

    public State getStatus() {
        return mStatus;
    }
}
