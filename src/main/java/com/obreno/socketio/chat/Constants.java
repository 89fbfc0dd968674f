/*
 * Holds the chat server URL (overridable through the chat.server.url system property) and mutable
 * static session values shared across the app.
 */
package com.obreno.socketio.chat;

public class Constants {

    public static final String CHAT_SERVER_URL = System.getProperty("chat.server.url", "http://203.0.113.1:3000");
    public static String username = "anonymous";
    public static String room = "anonymous";
    public static String img = "m1";
    public static Integer numUsers = 0;
    public static boolean isRun = false;
}
