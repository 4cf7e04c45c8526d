/*
 * Empty marker event; CreateInventoryHandler calls clear when it receives one.
 */
package com.calrarix.fmminventurscanner.events.fmminventur;

public class BackToMenu {
}
