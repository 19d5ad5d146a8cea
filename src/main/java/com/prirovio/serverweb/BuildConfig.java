package com.prirovio.serverweb;

public final class BuildConfig {
}
