/*
 * Three maturity levels, each holding a fixed sticker mask string; only FREETIME reports itself as
 * kids-friendly.
 */
package com.aviary.android.feather;

public enum Maturity {
  ADULT("_a_"),
  TEENTIME("_t_"),
  FREETIME("_k_");
  
  private final String stickerMask;

  Maturity(String mask) {
    this.stickerMask = mask;
  }

  public final boolean isKidsFriendly() {
    return this == FREETIME;
  }

  public final String getStickerMask() {
    return this.stickerMask;
  }
}
