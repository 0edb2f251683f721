/*
 * Card entity with keywords, a list of images, an optional transfer and a default image, which
 * CardStorage.get picks from that list. CardStorage saves the IDs of the default image and the
 * transfer.
 */
package de.lorlabex.pkv.model;

import java.util.ArrayList;
import java.util.List;

public class Card extends AbstractEntity {

	private String keywords;
	/**
	 * Starts empty and mutable, so CardStorage.get can add to it directly.
	 */
	private List<Image> images = new ArrayList<Image>();
	private Transfer transfer;
	private Image defaultImage;


	public Card() {
		super();
	}

	public String getKeywords() {
		return keywords;
	}


	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}


	public List<Image> getImages() {
		return images;
	}


	public void setImages(List<Image> images) {
		this.images = images;
	}


	public Transfer getTransfer() {
		return transfer;
	}


	public void setTransfer(Transfer transfer) {
		this.transfer = transfer;
	}

	public Image getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(Image defaultImage) {
		this.defaultImage = defaultImage;
	}

}
