package com.alvifen.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe as mensagens do FCM.
 *
 * Com o aplicativo na frente, só avisa a Principal; senão monta a notificação
 * a partir dos campos de `data`.
 */
public class Mensageiro extends FirebaseMessagingService {

  static final String PREFS = "alvifen";
  static final String TOKEN = "token_push";

  @Override
  public void onNewToken(String token) {
    // Saved first so tokenGuardado can return it later.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    // O token fica guardado e é repassado à Principal.
    Principal.tokenNovo(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoto) {
    Map<String, String> dados = remoto.getData();
    // Missing fields get defaults, and link falls back to "/".
    String titulo = dados.containsKey("titulo") ? dados.get("titulo") : "Alvifen";
    String texto = dados.containsKey("texto") ? dados.get("texto") : "";
    String link = dados.containsKey("link") ? dados.get("link") : "/";
    String canal = Canais.doNome(dados.get("canal"));

    if (Principal.naFrente()) {
      // App aberto: não mostra notificação, só avisa a Principal.
      Principal.avisoChegou();
      return;
    }

    // On Android 8 and later the channel must exist before notify, so the channels are created on
    // every background message.
    Canais.cria(this);

    Intent entrada = new Intent(this, Principal.class)
        .putExtra("link", link)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // The request code comes from the link, so the same link reuses one PendingIntent and
    // FLAG_UPDATE_CURRENT refreshes its extras.
    PendingIntent abrir = PendingIntent.getActivity(this, link.hashCode(), entrada,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder aviso = new NotificationCompat.Builder(this, canal)
        .setSmallIcon(R.drawable.ic_notificacao)
        .setColor(Color.parseColor("#073674"))
        .setContentTitle(titulo)
        .setContentText(texto)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
        .setAutoCancel(true)
        .setContentIntent(abrir)
        // Canal "geral" com prioridade padrão; os demais, alta.
        .setPriority(Canais.GERAL.equals(canal)
            ? NotificationCompat.PRIORITY_DEFAULT
            : NotificationCompat.PRIORITY_HIGH);

    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) {
      // The same link gives the same ID, so a new alert replaces the previous one. Every message
      // without a link shares the ID of "/".
      nm.notify(link.hashCode(), aviso.build());
    }
  }

  static String tokenGuardado(SharedPreferences prefs) {
    // Returns an empty string when no token has been received yet.
    return prefs.getString(TOKEN, "");
  }
}
