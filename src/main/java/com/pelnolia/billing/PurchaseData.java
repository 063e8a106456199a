/*
 * Holds a signed data string and its signature as a mutable pair; the constructor sets both, and
 * each setter replaces one of them.
 */
package com.pelnolia.billing;

public class PurchaseData {

    private String _signedEncodedData;
    private String _signature;

    public PurchaseData(String signedEncodedData, String signature) {
        _signedEncodedData = signedEncodedData;
        _signature = signature;
    }

    public void setSignedEncodedData(String signedEncodedData) {
        _signedEncodedData = signedEncodedData;
    }

    public String getSignedEncodedData() {
        return _signedEncodedData;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getSignature() {
        return _signature;
    }
}
