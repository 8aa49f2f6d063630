/**
 * Represents a box in a linked list
*/
public final class LinkedBox {
    /**
     * The next box in the list, or null at the end of the list.
     */
    public LinkedBox next;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    
    /**
     * Instantiates a new linked box
     *
     * @param next the box's next box
     * @param id the box's id
     * @param x the box's x-coordinate
     * @param y the box's y-coordinate
     * @param z unused
     * @param width the box's width
     * @param height the box's height
    */ 
    public LinkedBox(LinkedBox next, int id, int x, int y, int z, int width, int height) {
	// The z argument is not stored.
	this.next = next;
	this.id = id;
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }
}
