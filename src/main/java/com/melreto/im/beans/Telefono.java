package com.melreto.im.beans;

/* Nombre del teléfono que se envía a la PC al conectarse */
public class Telefono {
    private String nombre;

    public Telefono(String nombre) {
        this.nombre = nombre;
    }
}
