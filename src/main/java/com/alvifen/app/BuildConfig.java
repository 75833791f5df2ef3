package com.alvifen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvifen.parceiro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "parceiro";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.14";
  public static final String SERVIDOR = "https://servidor.example";
  public static final String INICIO = "/parceiro";
}
