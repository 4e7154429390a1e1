package uts.sdk.modules.utsSoundpool;

public final class R {

    private R() {
    }
}
