package com.zalralio.track;

/** Constant fields for app resources. */
public final class R {

  private R() {}

  /** Color resource IDs. */
  public static final class color {
    /** Icon background color. */
    public static int ic_launcher_background = 0x7f040004;

    private color() {}
  }

  /** Drawable resource IDs. */
  public static final class drawable {
    /** Adaptive icon foreground. */
    public static int ic_launcher_foreground = 0x7f060006;

    /** Adaptive icon monochrome layer. */
    public static int ic_launcher_monochrome = 0x7f060007;

    /** Notification status bar icon. */
    public static int ic_stat_track = 0x7f060008;

    private drawable() {}
  }

  /** Mipmap resource IDs. */
  public static final class mipmap {
    /** Launcher icon. */
    public static int ic_launcher = 0x7f0a0000;

    private mipmap() {}
  }

  /** Style resource IDs. */
  public static final class style {
    /** Sheet theme. */
    public static int AppSheet = 0x7f0c0000;

    private style() {}
  }

  /** XML resource IDs. */
  public static final class xml {
    /** Backup rules. */
    public static int backup_rules = 0x7f0e0000;

    /** Cloud backup / device-transfer rules. */
    public static int data_extraction_rules = 0x7f0e0001;

    private xml() {}
  }
}
