/*
 * Callback that receives the full current search text each time a search field reports a change.
 */
package de.lorlabex.pkv.ui.base;

import java.util.EventListener;

public interface SearchFieldChangeListener extends EventListener {

	public void newSearchRequest(String searchString);
}
