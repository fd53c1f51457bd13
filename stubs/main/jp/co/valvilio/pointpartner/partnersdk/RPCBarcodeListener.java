// Stand-in for the point-card login SDK (a sign-in service, not served).
package jp.co.valvilio.pointpartner.partnersdk;

public interface RPCBarcodeListener {
    void onSuccess(String barcodeNumber);

    void onError();
}
