package com.pelrorio.staff;

/**
 * Recursos generados automáticamente por AAPT. Solo lectura.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f050057;

    public static int purple_500 = 0x7f050058;

    public static int purple_700 = 0x7f050059;

    public static int teal_200 = 0x7f050066;

    public static int teal_700 = 0x7f050067;

    public static int white = 0x7f05006c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_alert_triangle = 0x7f07006c;

    public static int ic_arrow_left = 0x7f07006d;

    public static int ic_check = 0x7f070074;

    public static int ic_chevron_right = 0x7f070075;

    public static int ic_copy = 0x7f070076;

    public static int ic_import_down = 0x7f070077;

    public static int ic_keyboard = 0x7f070078;

    public static int ic_lock = 0x7f070079;

    public static int ic_monitor = 0x7f07007a;

    public static int ic_refresh = 0x7f07007b;

    public static int ic_scan = 0x7f07007c;

    public static int ic_wifi = 0x7f07007d;

    public static int ic_wifi_off = 0x7f07007e;

    public static int ic_x = 0x7f07007f;

    public static int logo_resto = 0x7f070080;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_background = 0x7f0c0001;

    public static int ic_launcher_foreground = 0x7f0c0002;

    public static int ic_launcher_monochrome = 0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_RestoStaff = 0x7f0e010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int network_security_config = 0x7f100002;
  }
}
