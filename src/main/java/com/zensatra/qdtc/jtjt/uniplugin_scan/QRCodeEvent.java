/*
 * Carries decoded text, which ScanModule returns to JavaScript under "content".
 */
package com.zensatra.qdtc.jtjt.uniplugin_scan;

public class QRCodeEvent {
    String content;

    public QRCodeEvent(String content) {
        this.content = content;
    }
}
