package com.squareup.a;

/**
 * Stand-in for the outside leak-watcher class that AndromoApplication keeps a reference to. It
 * holds only the one static instance that the app reads; it watches nothing.
 */
public class a {

    public static final a a = new a();
}
