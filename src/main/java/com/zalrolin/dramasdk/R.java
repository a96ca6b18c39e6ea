package com.zalrolin.dramasdk;

public final class R {
    private R() {
    }
}
