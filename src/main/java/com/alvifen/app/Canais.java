package com.alvifen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Canais de notificação.
 *
 * Existem três:
 *
 *  - obras_v2     ─ obra nova, convite e visita técnica: som próprio e vibração.
 *  - mensagens_v2 ─ mensagens do chat: som próprio e vibração.
 *  - geral        ─ propostas, contratos, pedidos e o resto, com importância padrão.
 *
 * Os canais antigos ("obras" e "mensagens") são apagados ao criar os novos.
 */
final class Canais {

  /**
   * Android keeps a channel's sound and importance after it is first created, so changing them
   * requires a new ID.
   */
  static final String OBRAS = "obras_v2";
  static final String MENSAGENS = "mensagens_v2";
  static final String GERAL = "geral";

  private static final String[] ANTIGOS = {"obras", "mensagens"};

  private Canais() {}

  static void cria(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // Without the system service, no channel is created.
    if (nm == null) return;

    AudioAttributes atributos = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    NotificationChannel obras = new NotificationChannel(
        OBRAS, "Obras e convites", NotificationManager.IMPORTANCE_HIGH);
    obras.setDescription("Obra nova perto de você, convite para orçar e visita técnica");
    obras.setSound(som(context, R.raw.obra_nova), atributos);
    obras.enableVibration(true);
    // No delay, then 180 ms of vibration, a 90 ms pause and another 180 ms.
    obras.setVibrationPattern(new long[]{0, 180, 90, 180});

    NotificationChannel mensagens = new NotificationChannel(
        MENSAGENS, "Mensagens", NotificationManager.IMPORTANCE_HIGH);
    mensagens.setDescription("Mensagens do chat");
    mensagens.setSound(som(context, R.raw.mensagem), atributos);
    mensagens.enableVibration(true);

    // Importância DEFAULT: usa o som do sistema, sem alerta na tela.
    NotificationChannel geral = new NotificationChannel(
        GERAL, "Avisos", NotificationManager.IMPORTANCE_DEFAULT);
    geral.setDescription("Propostas, contratos, pedidos e outros avisos");

    // Creating an ID that already exists keeps the user's settings, so cria can run on every
    // message.
    nm.createNotificationChannel(obras);
    nm.createNotificationChannel(mensagens);
    nm.createNotificationChannel(geral);

    // Old channels are deleted only after the new ones exist.
    for (String velho : ANTIGOS) {
      if (nm.getNotificationChannel(velho) != null) {
        nm.deleteNotificationChannel(velho);
      }
    }
  }

  /** Casa o nome recebido na notificação com o canal do celular (v1 → v2). */
  static String doNome(String nome) {
    // A null or unknown name falls through to GERAL.
    if ("obras".equals(nome)) return OBRAS;
    if ("mensagens".equals(nome)) return MENSAGENS;
    return GERAL;
  }

  private static Uri som(Context context, int recurso) {
    // Points at the resource by its numeric ID inside this package.
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + recurso);
  }
}
