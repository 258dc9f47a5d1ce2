package com.telsarel.sdk;

public final class R {
  private R() {}
}
