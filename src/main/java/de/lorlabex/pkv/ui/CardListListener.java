/*
 * Callbacks from CardList for cards added through its picker or removed through its menu.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Card;

import java.util.EventListener;

public interface CardListListener extends EventListener
{

	void addCard(Card card);

	void removeCard(Card card);

}
