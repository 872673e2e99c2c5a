package ru.aldador.store;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.aldador.store";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.5.14";
  public static final int VERSION_CODE = 39;
  public static final String STORE_UPDATE_URL = "https://appstore.example/api/v1/store-update.json";
  public static final String CATALOG_URL = "https://appstore.example/api/v1/catalog.json";
}
