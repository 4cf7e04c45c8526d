/*
 * Declares an empty public class with no fields or methods.
 */
package com.calrarix.fmminventurscanner.events;

public class test {}
