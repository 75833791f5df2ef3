/*
 * Robolectric tests drive Principal and the Mensageiro service together. Messages enter through
 * onMessageReceived, notifications are read back from the shadow NotificationManager, and the
 * WebView's last loaded URL or evaluated script shows what the page received. Each test opens the
 * screen through abre, and fecha destroys it afterwards, which lets Principal clear its static
 * reference to the open screen. The last test checks that Canais.cria replaces channels stored
 * under the older ids.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  /**
   * JUnit makes a new instance for each test, so every test gets its own service and controller.
   */
  private final Mensageiro mensageiro = Robolectric.setupService(Mensageiro.class);
  private ActivityController<Principal> tela;

  @After
  public void fecha() {
    // pause runs onPause, which sets the foreground flag to false, and destroy runs onDestroy,
    // which clears the open screen; tela stays null in tests that never open it.
    if (tela != null) tela.pause().stop().destroy();
  }

  private WebView abre(Intent intent) {
    // setup runs create, start and resume, so the page is already loading and the screen counts as
    // in front.
    tela = Robolectric.buildActivity(Principal.class, intent).setup();
    // Principal passes the WebView straight to setContentView, so it is the only child of the
    // content frame.
    return (WebView) ((ViewGroup) tela.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  // Uma mensagem do FCM com os campos de `data` dados aos pares.
  private static RemoteMessage mensagem(String... campos) {
    RemoteMessage.Builder m = new RemoteMessage.Builder("alvifen@fcm.googleapis.com");
    // Arguments are key and value pairs; an odd count fails at campos[i + 1].
    for (int i = 0; i < campos.length; i += 2) m.addData(campos[i], campos[i + 1]);
    return m.build();
  }

  @Test
  public void abreOSite() {
    // Without a link extra, abre loads the start path; the permission request is made only on a
    // first create at SDK 33 or later.
    WebView web = abre(null);
    assertEquals("https://servidor.example/parceiro", shadowOf(web).getLastLoadedUrl());
    assertEquals("android.permission.POST_NOTIFICATIONS",
        shadowOf(tela.get()).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void notificacaoAbreOLink() {
    // Both messages share the link and leave one notification, which shows the id comes from the
    // link's hashCode and the later message replaces the earlier one.
    mensageiro.onMessageReceived(mensagem("titulo", "Oi", "link", "/obras/7"));
    mensageiro.onMessageReceived(mensagem("titulo", "Obra nova", "texto", "Reforma",
        "link", "/obras/7", "canal", "obras"));
    assertEquals(1, shadowOf(nm).size());
    Notification n = shadowOf(nm).getNotification("/obras/7".hashCode());
    assertEquals("Obra nova", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Reforma", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Canais.OBRAS, n.getChannelId());
    assertEquals(Notification.PRIORITY_HIGH, n.priority);

    // Tocar abre o link; com a tela aberta, o novo carrega nela.
    WebView web = abre(shadowOf(n.contentIntent).getSavedIntent());
    assertEquals("https://servidor.example/obras/7", shadowOf(web).getLastLoadedUrl());
    // onNewIntent reuses the same WebView, so the new link loads in it.
    tela.newIntent(new Intent().putExtra("link", "/chat/3"));
    assertEquals("https://servidor.example/chat/3", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void mensagemSemCamposUsaOsPadroes() {
    // With no fields, the notification id is "/".hashCode().
    mensageiro.onMessageReceived(mensagem());
    Notification n = shadowOf(nm).getNotification("/".hashCode());
    assertEquals("Alvifen", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Canais.GERAL, n.getChannelId());
    assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
  }

  @Test
  public void comATelaNaFrenteSoAvisaAPagina() {
    WebView web = abre(null);
    // The screen is resumed, so no notification is posted and only the page script runs.
    mensageiro.onMessageReceived(mensagem("titulo", "Oi"));
    assertEquals(0, shadowOf(nm).size());
    assertEquals("avisoChegou()", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void tokenNovoVaiParaAPagina() {
    WebView web = abre(null);
    // No token is stored yet, so onPageFinished evaluates nothing.
    shadowOf(web).getWebViewClient().onPageFinished(web, "");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    mensageiro.onNewToken("tk-1");
    assertEquals("tokenNovo('tk-1')", shadowOf(web).getLastEvaluatedJavascript());

    // Guardado, volta a cada página carregada.
    fecha();
    // A new activity reads the token from SharedPreferences when a page finishes loading.
    web = abre(null);
    shadowOf(web).getWebViewClient().onPageFinished(web, "");
    assertEquals("tokenNovo('tk-1')", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void canaisNovosApagamOsAntigos() {
    // Channels under the old ids are created first, so cria has something to remove.
    nm.createNotificationChannel(new NotificationChannel("obras", "Obras", 4));
    nm.createNotificationChannel(new NotificationChannel("mensagens", "Mensagens", 4));
    Canais.cria(app);
    // doNome maps an old name to its current channel id.
    assertEquals(Canais.MENSAGENS, Canais.doNome("mensagens"));
    assertNull(nm.getNotificationChannel("obras"));
    assertNull(nm.getNotificationChannel("mensagens"));

    NotificationChannel obras = nm.getNotificationChannel(Canais.OBRAS);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, obras.getImportance());
    assertEquals("android.resource://com.alvifen.parceiro/" + R.raw.obra_nova,
        obras.getSound().toString());
    assertArrayEquals(new long[]{0, 180, 90, 180}, obras.getVibrationPattern());
    assertEquals("android.resource://com.alvifen.parceiro/" + R.raw.mensagem,
        nm.getNotificationChannel(Canais.MENSAGENS).getSound().toString());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
        nm.getNotificationChannel(Canais.GERAL).getImportance());
  }
}
