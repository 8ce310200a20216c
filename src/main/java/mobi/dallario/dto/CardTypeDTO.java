package mobi.dallario.dto;

/**
 * One card of a CCAvenue payment option, as listed in the option's cardsList.
 */
public class CardTypeDTO {
    private String cardName;
    private String cardType;
    private String payOptType;
    private String dataAcceptedAt;
    private String status;

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getPayOptType() {
        return payOptType;
    }

    public void setPayOptType(String payOptType) {
        this.payOptType = payOptType;
    }

    public void setDataAcceptedAt(String dataAcceptedAt) {
        this.dataAcceptedAt = dataAcceptedAt;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "CardTypeDTO{cardName=" + cardName + ", cardType=" + cardType + ", payOptType=" + payOptType
                + ", dataAcceptedAt=" + dataAcceptedAt + ", status=" + status + "}";
    }
}
