/*
 * Empty final class with no fields, methods or declared constructor.
 */
package com.calmenix.clearmind.nature;

public final class Placeholder {}
