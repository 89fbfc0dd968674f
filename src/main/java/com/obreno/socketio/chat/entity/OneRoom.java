/*
 * Public-field holder for a room's name, admin and user count; the constructor takes name before
 * admin.
 */
package com.obreno.socketio.chat.entity;

public class OneRoom {

    public String admin;
    public String name;
    public Integer num;


    public OneRoom(String name, String admin, Integer num) {
        super();
        this.admin = admin;
        this.name = name;
        this.num = num;

    }




}
