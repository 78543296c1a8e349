package co.galveren.e2care_foodbank;

/**
 * An interface representing the listener of actions of right or left panel.
 */
public interface onPanelActionListener 
{
	/**
	 * A callback interface of the left side panel clicked on the page
	 */
	void onLeftPanelClicked();
	
	/**
	 * A callback interface of the right side panel clicked on the page
	 */
	void onRightPanelClicked();
}
