package com.melreto.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* The PC program, played by a socket on 127.0.0.1:2342 that speaks SmsConnection's protocol. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> orders = new CopyOnWriteArrayList<>();
    private final List<String> sendingTitles = new CopyOnWriteArrayList<>();
    private ServiceController<Servicio> controller;
    /**
     * Runs when the main looper is idled. On order 2 it reads notification 1222's title at that
     * moment, before later updates replace it, and that is how each Enviando SMS title is caught.
     */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String order = intent.getStringExtra("orden");
            orders.add(order);
            if (order.equals("2")) sendingTitles.add(title(1222));
        }
    };

    @Before
    public void setUp() {
        // Principal sets the link code before it starts the service.
        Principal.localIp = "57";
        LocalBroadcastManager.getInstance(app).registerReceiver(screen,
                new IntentFilter("com.melreto.im.RECIBIR_ORDEN_DEL_SERVICIO"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(screen);
        // Tests that already destroyed the service leave running false, so this destroys only a
        // service still running and frees port 2342 for the next test.
        if (Servicio.running) controller.destroy();
    }

    private void start() {
        // Calls create() and then onStartCommand with flags 0 and start id 1; the stop test later
        // sends start id 2.
        controller = Robolectric.buildService(Servicio.class).create().startCommand(0, 1);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s in all), and idles the main looper on each
     * pass so broadcasts posted from the service's thread are delivered. The last idle and assert
     * fail the test if the condition never held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private String title(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String crypt(String text, boolean encrypt) throws Exception {
        // MD5 of the UTF-8 link code gives 16 bytes, and copyOf pads them with 8 zero bytes to the
        // 24 that DESede takes.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("MD5").digest("57".getBytes("utf-8")), 24);
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        // The ciphertext travels as Base64 text. Decrypting text that is not valid ciphertext
        // throws.
        return encrypt ? Base64.encodeBase64String(cipher.doFinal(text.getBytes("utf-8")))
                : new String(cipher.doFinal(Base64.decodeBase64(text)), "utf-8");
    }

    /**
     * Each frame is a DataOutputStream UTF string, a two-byte length followed by modified UTF-8,
     * read back with readUTF.
     */
    private class Pc {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Pc() throws Exception {
            // Order 0 comes once the port is open; later PCs queue on the same listening socket.
            waitFor(() -> orders.contains("0"));
            socket = new Socket("127.0.0.1", 2342);
            // A reply that never comes fails the read after 10 s instead of hanging the test.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        JsonObject read() throws Exception {
            return JsonParser.parseString(crypt(in.readUTF(), false)).getAsJsonObject();
        }

        void send(String json) throws Exception {
            out.writeUTF(crypt(json, true));
            out.flush();
        }
    }

    @Test
    public void waitsInForegroundForThePc() throws Exception {
        start();
        waitFor(() -> orders.contains("0"));

        Notification waiting = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(1222, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("Esperando Conexión", waiting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("canal1", waiting.getChannelId());
        assertNotNull(waiting.getLargeIcon());
        assertEquals(Principal.class.getName(), shadowOf(waiting.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(Servicio.running);
    }

    @Test
    public void takenPortGivesErrorAndStopsItself() throws Exception {
        try (ServerSocket taken = new ServerSocket(2342)) {
            start();
            waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        }
        assertEquals(List.of("-1"), orders);
        assertEquals("Error al iniciar Servicio", title(1221));
        // Stopping itself does not run onDestroy under Robolectric, so the test destroys the
        // service explicitly.
        controller.destroy();
    }

    @Test
    public void connectedPcReceivesPhoneName() throws Exception {
        // The name sent is the manufacturer with a capital first letter, a space, then the model:
        // motorola and moto g give Motorola moto g.
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("moto g");
        start();
        Pc pc = new Pc();

        assertEquals("Motorola moto g", pc.read().get("nombre").getAsString());
        waitFor(() -> orders.contains("1"));
        assertEquals("Conectado a la PC", title(1222));
        pc.socket.close();
    }

    @Test
    public void sendsEachSmsAndAnswersWithItsResult() throws Exception {
        start();
        Pc pc = new Pc();
        // Discards the phone-name frame that arrives on connect.
        pc.read();
        // The radio's SMS service, which SmsManager asks for the subscription when it divides a text.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

        pc.send("{\"id\":7,\"numero\":\"5551234\",\"nombre\":\"Ana\",\"mensaje\":\"Hola Ana\"}");
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        assertEquals("5551234", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Hola Ana", radio.getLastSentTextMessageParams().getText());
        // Result OK on the sent intent comes back as estado 2 with mensaje OK under the same id.
        deliverSent(radio.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        JsonObject ok = pc.read();
        assertEquals(7, ok.get("id").getAsInt());
        assertEquals(2, ok.get("estado").getAsInt());
        assertEquals("OK", ok.get("mensaje").getAsString());

        // 200 characters exceed a single SMS, so the text goes through the multipart call. Only
        // the last part carries a sent intent, so one result answers the whole message.
        String longText = "x".repeat(200);
        pc.send("{\"id\":8,\"numero\":\"5556789\",\"nombre\":\"Luis\",\"mensaje\":\"" + longText + "\"}");
        waitFor(() -> radio.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams multipart = radio.getLastSentMultipartTextMessageParams();
        assertEquals("5556789", multipart.getDestinationAddress());
        assertEquals(longText, String.join("", multipart.getParts()));
        List<PendingIntent> sentIntents = multipart.getSentIntents();
        assertTrue(sentIntents.size() > 1);
        assertNull(sentIntents.get(0));
        // RESULT_ERROR_NO_SERVICE comes back as estado 3 with the text Sin Servicio.
        deliverSent(sentIntents.get(sentIntents.size() - 1), SmsManager.RESULT_ERROR_NO_SERVICE);
        JsonObject failed = pc.read();
        assertEquals(8, failed.get("id").getAsInt());
        assertEquals(3, failed.get("estado").getAsInt());
        assertEquals("Sin Servicio", failed.get("mensaje").getAsString());

        waitFor(() -> orders.size() == 6);
        // After the 0 for listening and the 1 for the connection, each SMS adds a 2 and then a 4.
        assertEquals(List.of("0", "1", "2", "4", "2", "4"), orders);
        assertEquals(List.of("Enviando SMS al 5551234", "Enviando SMS al 5556789"), sendingTitles);

        // An order with no number is refused by SmsManager, and the PC is told so.
        pc.send("{\"id\":9,\"nombre\":\"Eva\",\"mensaje\":\"Hola\"}");
        JsonObject refused = pc.read();
        assertEquals(9, refused.get("id").getAsInt());
        assertEquals(3, refused.get("estado").getAsInt());
        pc.socket.close();
    }

    /* The radio reports the outcome through the SMS_SENT PendingIntent with its result code. */
    private void deliverSent(PendingIntent sent, int resultCode) {
        // Sending an ordered broadcast with an initial result code lets the service's receiver
        // read that code with getResultCode, as the radio would set it.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pcThatLeavesOrSendsNoSmsIsDisconnectedAndAnotherConnects() throws Exception {
        start();
        Pc first = new Pc();
        first.read();
        // This text is encrypted by send but is not Sms JSON, and it ends the connection with
        // order 3.
        first.send("esto no es un sms");
        waitFor(() -> orders.contains("3"));
        assertEquals("PC desconectada", notification(1222).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        Pc second = new Pc();
        assertNotNull(second.read().get("nombre"));
        second.socket.close();
        // Closing the socket from the PC side also ends the connection, which adds 1 then 3.
        waitFor(() -> orders.size() == 5);
        // A PC with another link code sends what does not decrypt.
        Pc third = new Pc();
        third.read();
        third.out.writeUTF("sin cifrar");
        waitFor(() -> orders.size() == 7);
        // Order 0 is sent only once. Each of the three PCs adds 1 on connect and 3 on disconnect.
        assertEquals(List.of("0", "1", "3", "1", "3", "1", "3"), orders);
        first.socket.close();
        third.socket.close();
    }

    @Test
    public void stopNotifiesAndFreesThePort() throws Exception {
        start();
        // A second start while running leaves the first task and receiver in charge.
        controller.startCommand(0, 2);
        waitFor(() -> orders.contains("0"));
        controller.destroy();

        assertEquals("Servicio Detenido", title(1221));
        assertFalse(Servicio.running);
        // The listening socket is released once the task's accept returns from the close.
        waitFor(() -> {
            try (ServerSocket free = new ServerSocket(2342)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void stopBeforeTheTaskRunsStops() {
        // The executor drops every task, so the background task never runs, and destroy must still
        // clear running without it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        start();
        controller.destroy();
        assertFalse(Servicio.running);
    }
}
