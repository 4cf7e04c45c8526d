/*
 * Empty marker class whose type alone carries the event signal.
 */
package com.calrarix.fmminventurscanner.events.fmminventur;

public class EndApp {
}
