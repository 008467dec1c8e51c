/*
 * Runs a background task that listens on a socket for SMS requests from a PC, sends each one
 * through SmsManager and returns the result over the same connection. onStartCommand registers a
 * receiver for SMS_SENT broadcasts and starts SmsTask. The receiver turns each send result into a
 * Respuesta and puts it on a static queue, and sendSms blocks on that queue, so each message gets
 * one reply. Task progress is posted as string codes that update the notification and are
 * rebroadcast locally. onDestroy cancels the task and closes its sockets to unblock it.
 */
package com.melreto.im;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.melreto.im.beans.Respuesta;
import com.melreto.im.beans.Sms;
import com.melreto.im.beans.Telefono;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/*Clase que lanza un hilo en segundo plano que en el doInBackground
* crea una conexión SmsConnection para recibir
* los SMS desde la PC por red local */
public class Servicio extends Service {
    private static final String logTag =
            Servicio.class.getCanonicalName();

    /**
     * Set to true in onCreate and to false at the end of onDestroy; static, so it can be read
     * without a Servicio instance.
     */
    public static boolean running = false;
    private BroadcastReceiver sentReceiver;
    private SmsTask smsTask;
    /**
     * Shared by the SMS_SENT receiver, which runs on the main thread, and the task thread blocked
     * in sendSms; the blocking queue hands each send result from one to the other.
     */
    private static LinkedBlockingQueue<Respuesta> responseQueue =
            new LinkedBlockingQueue<>();

    public Servicio() {
    }

    private void registerSentReceiver() {

        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Result codes map to a status and a message: RESULT_OK gives status 2 and OK,
                // each listed error keeps status 3 with its own text, and any other code, say 99,
                // keeps status 3 with desconocido 99.
                int resultCode = getResultCode();
                String message = "desconocido " +
                        resultCode;
                int status = 3;

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        message = "OK";
                        status = 2;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        message = "Falla Genérica";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        message = "Sin Servicio";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        message = "PDU nulo";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        message = "Radio Apagado";
                        break;

                     case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                         message = "Límite de SMSs del Fabricante del Teléfono Excedido";
                         break;
                }
                int idDetalle = intent.getIntExtra("idDetalle", 0);
                //Se agrega la respuesta a la cola de respuestas
                responseQueue.add(new Respuesta(idDetalle,status,message));
            }
        };

        // Registered before the task starts, so no send result can arrive without a receiver.
        registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Clears notifications left from before, such as the stopped-service notice with id 1221,
        // when the service is created again.
        running = true;
        NotificationHelper.cancelAll();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag," en OnDestroy");
        // cancel(true) also interrupts the task thread, which breaks a pending
        // responseQueue.take(). It returns true only if the task had not already finished or been
        // cancelled, so the stopped notice appears only when the service stops while the task
        // still runs.
        if (smsTask.cancel(true)){
            Log.d(logTag,  "Hilo Cancelado");
            System.out.println("Hilo se cancelo");
            NotificationHelper.showNotification(
                    this,
                    "Servicio Detenido",
                    "Toque el botón para iniciar",
                    "El Servicio está detenido",
                    R.drawable.ic_phonelink_erase_blanco_24dp,
                    1221);
        }

        // Closing the sockets makes a blocking accept or readUTF in the task thread throw, so the
        // loop can reach its isCancelled check and end.
        smsTask.closeConnection();
        unregisterReceiver(sentReceiver);
        sentReceiver = null;
        running = false;

        Log.d(logTag, "Servicio Destruido");
    }

    //Evento llamado al lanzar el inicio del servicio
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Si ya está en ejecución, siguen la tarea y el receptor actuales
        if (smsTask != null) return START_NOT_STICKY;
        registerSentReceiver();
        smsTask = new SmsTask();
        smsTask.execute();
        Log.d(logTag, "Se lanzó la ejecución de la tarea");
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Runs the socket server off the main thread. Progress strings reach handleProgress on the
     * main thread, and onPostExecute stops the service when runServer returns without having been
     * cancelled.
     */
    private class SmsTask extends AsyncTask<Void,String,Void> {
        /**
         * Written on the task thread in runServer and read from the main thread by closeConnection
         * during onDestroy.
         */
        SmsConnection connection;

        /**
         * Uppercases only the first character: samsung becomes Samsung, an already capitalized
         * string comes back unchanged, and null or empty gives an empty string.
         */
        private String capitalize(String str) {
            if(str == null || str.length() == 0) {
                return "";
            }
            char first = str.charAt(0);
            if (Character.isUpperCase(first)) {
                return str;
            } else {
                return Character.toUpperCase(first) + str.substring(1);
            }
        }

        /**
         * Sends one SMS and blocks until the SMS_SENT receiver queues its result. Throws
         * ConnectionException if the wait is interrupted, as happens when cancel(true) interrupts
         * the thread.
         */
        public Respuesta sendSms(Sms sms) throws ConnectionException {

            Intent sentIntent = new Intent("SMS_SENT");
            sentIntent.putExtra("idDetalle", sms.getId());

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // with its idDetalle extra replaced by the latest value; each call waits for its own
            // result before the next send.
            PendingIntent pendingSentIntent = PendingIntent.getBroadcast(
                    Servicio.this, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits text that does not fit one SMS into parts; a single part goes
            // through sendTextMessage instead.
            ArrayList<String> details = smsManager.divideMessage(sms.getMensaje());

            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            String logDetails = "";
            if (details.size()>1){
                //Inicializar las ArrayList necesarias para sendMultipartTetMessage
                for (int i = 0; i<details.size(); i++){
                    //Solo la última parte notifica, para una sola respuesta por SMS
                    sentIntents.add(i == details.size() - 1 ? pendingSentIntent : null);
                    logDetails += " "+i+": "+details.get(i);
                }
                Log.d(logTag,
                        "envios multiple partes: "+details.size()+logDetails);
                //Enviar mensaje en partes
                smsManager.sendMultipartTextMessage(
                        sms.getNumero(),
                        null,
                        details,
                        sentIntents,
                        null);
            }
            else{
                Log.d(logTag,"envio individual" + sms.getMensaje());
                //Enviar mensaje simple
                smsManager.sendTextMessage(
                        sms.getNumero(), null,
                        sms.getMensaje(),
                        pendingSentIntent, null
                );
            }

            //Esperar el resultado del envío, es bloqueante
            try {
                // Returns the oldest Respuesta on the queue, waiting until one arrives.
                return responseQueue.take();
            } catch (InterruptedException e) {
                throw new ConnectionException("Error esperando confirmación de envío");
            }
        }


        public void closeConnection() {
            //La conexión no existe aún si la tarea no llegó a ejecutarse
            if (connection != null) connection.closeAll();
        }

        /**
         * Builds a display name from the build properties. Manufacturer samsung with model
         * SM-G960F gives Samsung SM-G960F; a model already prefixed by its manufacturer, such as
         * google Pixel from Google, gives Google Pixel with the name only once.
         */
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }

        /**
         * Opens the server once, then loops. It accepts one PC client, sends it a Telefono with
         * the device name, then reads SMS requests and answers each with a Respuesta. When the
         * connection fails it goes back to accepting. Open or accept failures publish -1 and end
         * the task.
         */
        protected Void runServer(Void... voids) {

            Log.d(logTag, "Entrando a doInBackground");
            connection = new SmsConnection();
            //Creación del objeto conexion
            try {
                connection.openServer();
            } catch (ConnectionException e) {
                publishProgress("-1", e.getMessage());
                return null;
            }
            //Esperando la conexión
            publishProgress("0");
            //Ejecución hasta que el hilo se cancele
            while (!isCancelled()) {
                try {
                    Log.d(logTag, "Conexión del servidor creada");

                    // Blocks until a PC connects; closing the server socket in onDestroy makes it
                    // throw, which ends the task.
                    connection.acceptClient();
                    //publicar progreso
                    publishProgress("1");

                    Log.d(logTag, "Conexión con el cliente establecida");
                    // The first message on each new connection is the Telefono, sent before any
                    // SMS is read.
                    connection.sendResponse(new Telefono(getDeviceName()));

                } catch (ConnectionException e) {
                    //publicar progreso
                    publishProgress("-1", e.getMessage());
                    return null;
                }

                try {
                    //recibir datos
                    while (!isCancelled()) {
                        // Blocks until the PC sends a request; any read, cipher or JSON failure
                        // leaves this inner loop through the catch below.
                        Sms sms = connection.readSms();
                        System.out.println("pasa recibir datos" + sms);

                        publishProgress("2", sms.getNumero(), sms.getNombre());

                        //Bloquea hasta que el envío es correcto/incorrecto
                        Respuesta respuesta;
                        // An IllegalArgumentException becomes a status 3 Respuesta, so the PC
                        // still gets one answer for the request.
                        try {
                            respuesta = sendSms(sms);
                        } catch (IllegalArgumentException e) {
                            //SmsManager rechaza un número o un mensaje vacío
                            respuesta = new Respuesta(sms.getId(), 3, e.getMessage());
                        }
                        connection.sendResponse(respuesta);
                        // Code 4 is handled like 1, restoring the connected notification after
                        // each answer.
                        publishProgress("4");
                    }
                } catch (ConnectionException e) {
                    System.out.println("Excepcion de RED" + e.getMessage());
                    // After a disconnect the outer loop goes back to acceptClient on the same
                    // server socket.
                    Log.d(logTag, "Capturando ExcepcionRed");
                    //publicar progreso
                    publishProgress("3", "Desconexion", "Se ha desconectado la PC");
                }
            }
            // Reached only once cancelled; a cancelled AsyncTask then gets onCancelled instead of
            // onPostExecute.
            return null;
        }

        @Override
        protected void onCancelled() {
            Log.d(logTag,  "onCancelled del Hilo");
            super.onCancelled();
        }

        /**
         * Runs when runServer returns without being cancelled, for example after an open or accept
         * failure. It stops the service, which leads to onDestroy.
         */
        protected void handlePostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(logTag,  "onPostExecute del Hilo");
            Servicio.this.stopSelf();
        }

        /**
         * values[0] is the state code. -1 also uses values[1] as the title, while 2 and 3 use
         * values[1] and values[2].
         */
        protected void handleProgress(String... values) {
            switch (values[0]) {
                case "-1":
                    // Id 1221 keeps the stopped notice apart from the foreground notification with
                    // id 1222.
                    NotificationHelper.showNotification(
                            Servicio.this,
                            values[1],
                            "Toque el botón Iniciar nuevamente",
                            "El Servicio se detuvo",
                            R.drawable.ic_phonelink_erase_blanco_24dp,
                            1221);
                    break;
                case "0":
                    // Code 0 moves the service to the foreground with notification 1222; every
                    // later state reuses id 1222, so that same notification is updated in place.
                    startForeground(1222,
                            NotificationHelper.showNotification(
                                    Servicio.this,
                                    "Esperando Conexión",
                                    "Busque el teléfono desde su PC",
                                    "El Servicio está listo para la conexión con la PC",
                                    R.drawable.ic_phonelink_off_blanco_24dp,
                                    1222));
                    break;
                case "1":
                case "4":
                    NotificationHelper.showNotification(
                            Servicio.this,
                            "Conectado a la PC",
                            "Puede iniciar el envío de SMS desde la PC",
                            "Se ha realizado una conexión",
                            R.drawable.ic_smartphone_blanco_24dp,
                            1222);

                    break;
                case "2":
                    NotificationHelper.showNotification(
                            Servicio.this,
                            "Enviando SMS al " + values[1],
                            values[2],
                            "Enviando SMS",
                            R.drawable.ic_phonelink_ring_blanco_24dp,
                            1222);
                    break;
                case "3":
                    NotificationHelper.showNotification(
                            Servicio.this,
                            values[1],
                            values[2],
                            "PC desconectada",
                            R.drawable.ic_phonelink_off_blanco_24dp,
                            1222);
                    break;
            }

            // Telegramos a las Activity el estado actual
            Intent intent = new Intent("com.melreto.im.RECIBIR_ORDEN_DEL_SERVICIO");
            // Activities receive only the state code under the orden extra, not the texts.
            intent.putExtra("orden",values[0]);
            LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(intent);

            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return runServer(voids);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            handleProgress(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handlePostExecute(aVoid);
        }

    }
}
