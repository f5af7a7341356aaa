package go.socks.gojni;

@SuppressWarnings("all")
public final class R {
    private R() {
    }

}
