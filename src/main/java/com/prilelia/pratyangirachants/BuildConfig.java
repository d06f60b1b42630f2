package com.prilelia.pratyangirachants;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
