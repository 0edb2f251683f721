/*
 * Holds the total, sent and received transfer counts for one state name, filled in through
 * setters.
 */
package de.lorlabex.pkv.ui.statistics;

/**
 * Transfer counts of one state of a country.
 */
public class StateStatistic {

	private String state;
	/**
	 * The total is set on its own and is not computed here from the sent and received counts.
	 */
	private int total;
	private int sent;
	private int received;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setSent(int sent) {
		this.sent = sent;
	}

	public void setReceived(int received) {
		this.received = received;
	}
}
