package mobi.dallario.dto;

/**
 * One CCAvenue payment option (payOpt id such as "OPTCRDC", and its description), a group of the
 * payment options list.
 */
public class PaymentOptionDTO {
    private String payOptId;
    private String payOptDesc;

    public PaymentOptionDTO(String payOptId, String payOptDesc) {
        this.payOptId = payOptId;
        this.payOptDesc = payOptDesc;
    }

    public String getPayOptId() {
        return payOptId;
    }

    public String getPayOptDesc() {
        return payOptDesc;
    }
}
