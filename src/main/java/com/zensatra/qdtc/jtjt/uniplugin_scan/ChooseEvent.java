/*
 * Carries no data; ScanModule answers a pending request with method "album" when it receives one.
 */
package com.zensatra.qdtc.jtjt.uniplugin_scan;

public class ChooseEvent {
    public ChooseEvent() {
    }
}
