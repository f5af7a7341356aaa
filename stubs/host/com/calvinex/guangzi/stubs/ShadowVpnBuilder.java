/*
 * Stand-in for the phone's tun device, which Robolectric has none of: a Robolectric shadow of
 * VpnService.Builder (registered in robolectric.properties). It keeps what GzVpnService gives it, so a
 * run can see what the VPN would carry, and establish() hands out a descriptor over a file that stands
 * for the tun device: what the phone's apps send is appended to it (send), and the app reads it.
 */
package com.calvinex.guangzi.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder whose tun device was established last. */
    public static ShadowVpnBuilder last;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public String session;
    public int mtu;
    public boolean blocking;
    public File tun;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        // As on the phone, a package that is not installed is refused.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        last = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** A packet that the phone's apps send through the VPN. */
    public void send(byte[] packet) throws IOException {
        try (FileOutputStream out = new FileOutputStream(tun, true)) {
            out.write(packet);
        }
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
