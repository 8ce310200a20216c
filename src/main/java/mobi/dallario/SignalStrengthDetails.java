package mobi.dallario;

/**
 * The latest signal strength readings, as SignalStrengthListener copies them from
 * android.telephony.SignalStrength (dBm, Ec/Io in dB*10, LTE values as the platform gives them).
 */
public class SignalStrengthDetails {
    public boolean isGsm;
    public int mGsmSignalStrength;
    public int mGsmBitErrorRate;
    public int mCdmaDbm;
    public int mCdmaEcio;
    public int mEvdoDbm;
    public int mEvdoEcio;
    public int mEvdoSnr;
    public int mLteSignalStrength;
    public int mLteRsrp;
    public int mLteRsrq;
    public int mLteRssnr;
    public int mLteCqi;
    public int mTdScdmaRscp;
    public String mSignalStrengthObj;

    @Override
    public String toString() {
        return "SignalStrengthDetails{isGsm=" + isGsm + ", gsm=" + mGsmSignalStrength + "/" + mGsmBitErrorRate
                + ", cdma=" + mCdmaDbm + "/" + mCdmaEcio + ", evdo=" + mEvdoDbm + "/" + mEvdoEcio + "/" + mEvdoSnr
                + ", lte=" + mLteSignalStrength + "/" + mLteRsrp + "/" + mLteRsrq + "/" + mLteRssnr + "/" + mLteCqi
                + ", tdscdma=" + mTdScdmaRscp + "}";
    }
}
