package com.belrozo.audiodecoder;

public final class R {
    private R() {}
}
