/*
 * Integer resource ids grouped by resource type: one drawable, one string and one XML resource.
 */
package com.evrivel.mobile.eossdk;

public final class R_2 {
  public static final class drawable {
    public static int close_24px = 2131165334;
  }

  public static final class string {
    public static int eos_login_protocol_scheme = 2131689573;
  }

  public static final class xml {
    public static int eossdk_backup_rules = 2131886082;
  }
}
