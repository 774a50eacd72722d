/*
 * Contract for choose-bar views that can be shown and hidden.
 */
package com.zensatix.widgets.choosebar;

public interface ViewBaseAction {
	public void show();
	public void hide();
}
