/*
 * Serves one PC client at a time over a TCP server socket, exchanging length-prefixed strings that
 * hold encrypted, Base64-encoded JSON. openServer must run first, then acceptClient before readSms
 * or sendResponse, because those use the streams acceptClient sets. acceptClient can be called
 * again on the same server socket for each new client. Both directions derive their key from
 * Principal.localIp through crypt, and closeAll closes whatever was opened, which also unblocks a
 * pending accept or read.
 */
package com.melreto.im;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.melreto.im.beans.Sms;

import org.apache.commons.codec.binary.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/*Clase que se encarga de establecer una conexión por socket, recibir
* sms desde la PC y enviar respuestas */
public class SmsConnection {

    private ServerSocket serverSocket;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private static final String logTag =
            SmsConnection.class.getCanonicalName();
    private Gson gson = new Gson();

    /**
     * mode true encrypts the text and encodes it as Base64; false decodes Base64 and decrypts it.
     * The key is the MD5 digest of the key string's UTF-8 bytes, padded by Arrays.copyOf with
     * eight zero bytes to the 24 bytes DESede takes. Any failure, such as a different key or
     * corrupt input, becomes a ConnectionException.
     */
    private String crypt (String text, String key, boolean mode) throws ConnectionException {
        try {
            //Creación de los algoritmos
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digestOfPassword = md.digest(key.getBytes("utf-8"));
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
            SecretKey secretKey = new SecretKeySpec(keyBytes, "DESede");
            Cipher cipher = Cipher.getInstance("DESede");

            //Encriptar o desencriptar en base al parámetro mode
            String encryptedString;
            if (mode) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] plainTextBytes = text.getBytes("utf-8");
                byte[] buf = cipher.doFinal(plainTextBytes);
                byte[] base64Bytes = Base64.encodeBase64(buf);
                encryptedString = new String(base64Bytes);

            } else  {
                byte[] encryptedText = text.getBytes("utf-8");
                byte[] buf = Base64.decodeBase64(encryptedText);
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                buf = cipher.doFinal(buf);
                encryptedString = new String(buf,"UTF-8");
            }
            return encryptedString;
        } catch(Exception e){
            Log.e(logTag,e.getMessage());
            throw new ConnectionException("Error de cifrado");
        }
    }

    public void openServer() throws ConnectionException {
        try {
            // Binding fails, for example, when the port is already in use by another open server
            // socket.
            serverSocket = new ServerSocket(2342);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new ConnectionException("Error al iniciar Servicio");
        }
    }


    /**
     * Serializes any object with Gson, so the PC receives the fields of Telefono or Respuesta as
     * JSON keys.
     */
    public void sendResponse(Object response) throws ConnectionException {
        try {
          //Obtener la respuesta en formato json y encriptarla e enviarla
            String jsonResp = gson.toJson(response);
            String sResponse = crypt(jsonResp,Principal.localIp, true);
            // writeUTF prefixes a two-byte length, so one encrypted message must fit in 65535
            // encoded bytes; readSms reads the same framing.
            output.writeUTF(sResponse);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error al confirmar envío");
        }
    }

    public void acceptClient()
            throws ConnectionException {
        try {
            // Replaces the socket and streams of any earlier client.
            socket = serverSocket.accept();
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            Log.d(logTag,"Error en levantarServicio");
            throw new ConnectionException("Servicio Cancelado");
        }
    }


    public Sms readSms() throws ConnectionException {
        try {
            // readUTF blocks until a whole message arrives, and throws EOFException, an
            // IOException, when the PC closes the connection.
            String sCredencial = input.readUTF();
            String jsonSms = crypt(sCredencial,Principal.localIp, false);
            //Retorna a Gson que procese el string jsonSms para convertirlo a Objeto Sms
            return (gson.fromJson(jsonSms,Sms.class));
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Comunicación interrumpida");
        } catch (JsonSyntaxException e) {
            throw new ConnectionException("Datos no válidos para SMS");
        } catch (JsonParseException e){
            throw new ConnectionException("Datos para SMS inválidos");
        }
    }

    public void closeAll() {

        Log.d(logTag, "Entró a cerrar conexiones");
        try {

            if (input != null)
                input.close();

            if (output != null)
                output.close();

            if (socket != null)
                socket.close();
            // Closing the server socket makes a blocked accept throw, which ends the task's wait
            // for a client.
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            Log.d(logTag,"Error al cerrar conexiones");
            e.printStackTrace();
        }
    }
}
