package com.calroren.rsxtream.shared;

public final class R {
  private R() {}
}
