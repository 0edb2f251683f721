package de.lorlabex.pkv.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A postcard sent to or received from a partner.
 */
public class Transfer extends AbstractEntity {

	private String parentId;
	private String transferId;
	private boolean sent;
	private boolean privateSwap;
	private Person user;
	private Person partner;
	private Address addressOfPartner;
	private String tag;
	private String related;
	private Date dateSent;
	private Date dateReceived;
	private Date dateExpired;
	private String comment;
	private List<Card> cards = new ArrayList<Card>();

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTransferId() {
		return transferId;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isPrivateSwap() {
		return privateSwap;
	}

	public void setPrivateSwap(boolean privateSwap) {
		this.privateSwap = privateSwap;
	}

	public Person getUser() {
		return user;
	}

	public void setUser(Person user) {
		this.user = user;
	}

	public Person getPartner() {
		return partner;
	}

	public void setPartner(Person partner) {
		this.partner = partner;
	}

	public Address getAddressOfPartner() {
		return addressOfPartner;
	}

	public void setAddressOfPartner(Address addressOfPartner) {
		this.addressOfPartner = addressOfPartner;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getRelated() {
		return related;
	}

	public void setRelated(String related) {
		this.related = related;
	}

	public Date getDateSent() {
		return dateSent;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}

	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	public Date getDateExpired() {
		return dateExpired;
	}

	public void setDateExpired(Date dateExpired) {
		this.dateExpired = dateExpired;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<Card> getCards() {
		return cards;
	}

	/**
	 * Calendar days from sent to received. Null while either date is missing.
	 */
	public Integer getDays() {
		return days(dateSent, dateReceived);
	}

	/**
	 * Calendar days from sent to received in the default time zone, as TransferEditor.setDays
	 * moves the dates: sent on the 1st at 18:00 and received on the 4th at 00:00 gives 3, and a day
	 * of 23 hours counts as one. A received date before the sent date gives a negative count. Null
	 * when either date is missing.
	 */
	public static Integer days(Date sent, Date received) {
		if (sent == null || received == null) {
			return null;
		}
		ZoneId zone = ZoneId.systemDefault();
		return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(sent.getTime()).atZone(zone).toLocalDate(),
				Instant.ofEpochMilli(received.getTime()).atZone(zone).toLocalDate());
	}

	/**
	 * TransferComboBoxModel hands the Transfer itself to the combo box, which draws it as this
	 * text.
	 */
	@Override
	public String toString() {
		return transferId;
	}
}
