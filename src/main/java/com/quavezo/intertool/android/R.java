package com.quavezo.intertool.android;

public final class R {
    private R() {
    }
}
