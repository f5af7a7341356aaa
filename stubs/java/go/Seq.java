/*
 * Stand-in for the Go mobile runtime class go.Seq that comes with the Go library behind socks.Socks,
 * which can't be had here. It loads the stand-in native library "gojni" (stubs/native/gojni.c) and
 * keeps the Java objects that Go code holds by reference number.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> refs = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }
}
