package de.lorlabex.pkv.model;

/**
 * The Class Image.
 */
public class Image extends AbstractEntity {

    /** The filename. */
    private String filename;

    /** The card. */
    private Card card;

    /**
     * Gets the filename.
     *
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Sets the filename.
     *
     * @param filename the new filename
     */
    public void setFilename(String filename) {
        // ImageStorage replaces this with the path of the copied file on the first save.
        this.filename = filename;
    }

    /**
     * Gets the card.
     *
     * @return the card
     */
    public Card getCard() {
        return card;
    }

    /**
     * Sets the card.
     *
     * @param card the new card
     */
    public void setCard(Card card) {
        // The card is persisted only as its id in Card_ID, or NULL when unset.
        this.card = card;
    }

}
