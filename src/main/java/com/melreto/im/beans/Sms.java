package com.melreto.im.beans;

/* SMS que la PC envía por la conexión, leído con Gson */
public class Sms {
    private int id;
    private String numero;
    private String nombre;
    private String mensaje;

    public int getId() {
        return id;
    }

    public String getNumero() {
        return numero;
    }

    public String getNombre() {
        return nombre;
    }

    public String getMensaje() {
        return mensaje;
    }
}
