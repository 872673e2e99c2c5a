package ru.aldador.store;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f020004;

    private color() {}
  }
  public static final class drawable {
    public static int catalog_air_strelkahudfree = 0x7f030000;
    public static int catalog_com_anyapp_vkvideo = 0x7f030001;
    public static int catalog_com_apple_android_music = 0x7f030002;
    public static int catalog_com_carwizard_li_youtube = 0x7f030003;
    public static int catalog_com_kinopub = 0x7f030004;
    public static int catalog_com_mybedy_antiradar = 0x7f030005;
    public static int catalog_com_rovio_angrybirds = 0x7f030006;
    public static int catalog_com_yandex_internetometer = 0x7f030007;
    public static int catalog_ru_dublgis_dgismobile = 0x7f030008;
    public static int catalog_ru_fmplay = 0x7f030009;
    public static int catalog_ru_kinopoisk = 0x7f03000a;
    public static int catalog_ru_aldador_back = 0x7f03000b;
    public static int catalog_ru_aldador_cast = 0x7f03000c;
    public static int catalog_ru_aldador_home = 0x7f03000d;
    public static int catalog_ru_aldador_passenger = 0x7f03000e;
    public static int catalog_ru_aldador_settings = 0x7f03000f;
    public static int catalog_ru_aldador_support = 0x7f030010;
    public static int catalog_ru_aldador_translate = 0x7f030011;
    public static int catalog_ru_aldador_wheel = 0x7f030012;
    public static int catalog_ru_mosparking_appnew = 0x7f030013;
    public static int catalog_ru_mts_mtstv = 0x7f030014;
    public static int catalog_ru_rutube_app = 0x7f030015;
    public static int catalog_ru_vk_store = 0x7f030016;
    public static int catalog_ru_yandex_music = 0x7f030017;
    public static int catalog_ru_yandex_yandexnavi = 0x7f030018;
    public static int catalog_top_rootu_lampa = 0x7f030019;
    public static int catalog_watch_kino = 0x7f03001a;
    public static int icon_kinopoisk = 0x7f030021;
    public static int icon_music = 0x7f030022;
    public static int icon_navigator = 0x7f030023;
    public static int launcher_foreground = 0x7f030024;
    public static int aldador_icon = 0x7f030025;
    public static int aldador_launcher_foreground = 0x7f030026;

    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }
  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {}
  }
}
