// Stand-in for the Paytm payment gateway SDK (com.paytm:pgplussdk, not served by Maven Central): a client certificate
// for the gateway; the app passes none.
package com.paytm.pgsdk;

public class PaytmClientCertificate {
}
