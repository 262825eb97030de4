package com.evvoro.unlock;

public final class R {
    private R() {
    }
}
