/*
 * Parsed body of a code lookup or consume call. A key missing from the body leaves its field null;
 * a consume reply may have no purchase.
 */
package io.belrenix.wave_scan.model;

/**
 * Body of get_code and consume_code: {"status": "...", "message": "...", "purchase": {...}}
 */
public class CodeInfoResponse {

    private String status;
    private String message;
    private Purchase purchase;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
