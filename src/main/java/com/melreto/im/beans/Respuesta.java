package com.melreto.im.beans;

/* Resultado del envío de un SMS que se devuelve a la PC: estado 2 es OK, 3 es error */
public class Respuesta {
    private int id;
    private int estado;
    private String mensaje;

    public Respuesta(int id, int estado, String mensaje) {
        this.id = id;
        this.estado = estado;
        this.mensaje = mensaje;
    }
}
