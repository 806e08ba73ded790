package com.quanenor.stamton;

public final class R {
  private R() {}

  public static final class color {
    public static int panel = 0x7f020006;

    private color() {}
  }

  public static final class drawable {
    public static int bg_panel = 0x7f040000;

    public static int dial_face = 0x7f040001;

    public static int hero = 0x7f040002;

    public static int ic_launcher_bg = 0x7f040009;

    public static int ic_launcher_fg = 0x7f04000a;

    public static int markus_cheer = 0x7f04000b;

    public static int markus_idle = 0x7f04000c;

    private drawable() {}
  }

  public static final class font {
    public static int cinzel = 0x7f050000;

    public static int oldstandard_bold = 0x7f050001;

    public static int oldstandard_regular = 0x7f050002;

    public static int playfair = 0x7f050003;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int about = 0x7f0a0000;

    public static int about_body = 0x7f0a0001;

    public static int allow_mic = 0x7f0a0002;

    public static int app_name = 0x7f0a0004;

    public static int auto = 0x7f0a0005;

    public static int brand_first = 0x7f0a0007;

    public static int brand_last = 0x7f0a0008;

    public static int brand_word = 0x7f0a0009;

    public static int calibration = 0x7f0a000a;

    public static int calibration_hint = 0x7f0a000b;

    public static int cents = 0x7f0a0013;

    public static int close = 0x7f0a0014;

    public static int flat = 0x7f0a001a;

    public static int haptics = 0x7f0a001b;

    public static int in_tune = 0x7f0a001d;

    public static int inst_acoustic = 0x7f0a001f;

    public static int inst_bass = 0x7f0a0020;

    public static int inst_chromatic = 0x7f0a0021;

    public static int inst_electric = 0x7f0a0022;

    public static int language = 0x7f0a0023;

    public static int listening = 0x7f0a0024;

    public static int manual = 0x7f0a005e;

    public static int mic_needed = 0x7f0a0060;

    public static int ref_tone = 0x7f0a0065;

    public static int ref_tone_hint = 0x7f0a0066;

    public static int reset = 0x7f0a0067;

    public static int settings = 0x7f0a0069;

    public static int sharp = 0x7f0a006a;

    public static int string_n = 0x7f0a0070;

    public static int t_bass4 = 0x7f0a0072;

    public static int t_bass5 = 0x7f0a0073;

    public static int t_bass_drop_d = 0x7f0a0074;

    public static int t_chromatic = 0x7f0a0075;

    public static int t_dadgad = 0x7f0a0076;

    public static int t_drop_d = 0x7f0a0077;

    public static int t_full_down = 0x7f0a0078;

    public static int t_half_down = 0x7f0a0079;

    public static int t_open_d = 0x7f0a007a;

    public static int t_open_g = 0x7f0a007b;

    public static int t_standard = 0x7f0a007c;

    public static int tune_down = 0x7f0a0081;

    public static int tune_up = 0x7f0a0082;

    public static int tuning = 0x7f0a0083;

    private string() {}
  }

  public static final class style {
    public static int Theme_StamTon = 0x7f0b0009;

    private style() {}
  }

  public static final class xml {
    public static int _generated_res_locale_config = 0x7f0d0000;

    private xml() {}
  }
}
