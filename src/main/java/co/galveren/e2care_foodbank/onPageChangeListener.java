package co.galveren.e2care_foodbank;

/**
 * An interface representing the listener of page changes.
 */
public interface onPageChangeListener 
{
	/**
	 * A callback interface of changing pages.
	 * @param index of the next page
	 */
	void pageChange(int index);
	
	/**
	 * A callback interface of changing previous pages.
	 * @param index of the next page
	 */
	void pageBack(int index);
	
	/**
	 * A callback interface of handling parameters passed to another page.
	 * @param key of the parameter
	 * @param value of the parameter
	 */
	void pageParams(String key, String value);
	
	/**
	 * A callback interface of the back button clicked.
	 */
	void backBtnClick();
	
	/**
	 * A callback interface of the share app button clicked
	 */
	void shareApp(String title, String text, String subject);
}
