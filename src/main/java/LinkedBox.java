/**
 * Represents a node of the path search
*/
public final class LinkedBox {
    /**
     * The node the search came from, or null at the start.
     */
    public LinkedBox parentNode;
    public int gridX;
    public int gridY;
    public int costSoFar;
    public int totalScore;
    public int listState;
    
    /**
     * Instantiates a new search node
     *
     * @param parentNode the node the search came from
     * @param gridX the node's first cell coordinate
     * @param gridY the node's second cell coordinate
     * @param costSoFar the cost from the start
     * @param estimate the estimated cost to the target, unused
     * @param totalScore the cost so far plus the estimate
     * @param listState 1 while the node is open, 2 once it is closed
    */ 
    public LinkedBox(LinkedBox parentNode, int gridX, int gridY, int costSoFar, int estimate, int totalScore, int listState) {
	// The estimate is not stored.
	this.parentNode = parentNode;
	this.gridX = gridX;
	this.gridY = gridY;
	this.costSoFar = costSoFar;
	this.totalScore = totalScore;
	this.listState = listState;
    }
}
