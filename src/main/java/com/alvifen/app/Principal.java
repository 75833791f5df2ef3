package com.alvifen.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A tela do app: o site do serviço num WebView. */
public class Principal extends Activity {

  // A tela aberta, para o Mensageiro falar com a página.
  private static Principal aberta;
  private static boolean naFrente;

  private WebView web;

  @Override
  protected void onCreate(Bundle estado) {
    super.onCreate(estado);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // Cada página carregada recebe o token guardado.
        String token = Mensageiro.tokenGuardado(getSharedPreferences(Mensageiro.PREFS, MODE_PRIVATE));
        if (!token.isEmpty()) tokenNovo(token);
      }
    });
    setContentView(web);
    aberta = this;
    abre(getIntent());

    // Sem essa permissão o Android 13+ não mostra notificação.
    if (estado == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Notificação tocada com a tela já aberta (singleTop).
    super.onNewIntent(intent);
    setIntent(intent);
    abre(intent);
  }

  private void abre(Intent intent) {
    String link = intent.getStringExtra("link");
    web.loadUrl(BuildConfig.SERVIDOR + (link != null ? link : BuildConfig.INICIO));
  }

  @Override
  protected void onResume() {
    super.onResume();
    naFrente = true;
  }

  @Override
  protected void onPause() {
    naFrente = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (aberta == this) aberta = null;
    super.onDestroy();
  }

  static boolean naFrente() {
    return naFrente;
  }

  static void tokenNovo(String token) {
    chama("tokenNovo('" + token + "')");
  }

  static void avisoChegou() {
    chama("avisoChegou()");
  }

  // O FCM chama de outra thread, e o WebView só atende a da tela.
  private static void chama(String js) {
    Principal tela = aberta;
    if (tela != null) tela.runOnUiThread(() -> tela.web.evaluateJavascript(js, null));
  }
}
