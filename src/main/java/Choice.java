/** 
 * Represents a choice with a list of selectable values
 */
public final class Choice {
      public Choice prev;
      public Choice next;
      public String name;
      public String[] values;
      public int index;
      public int optionCount;
      public int rank;
      public int top;
      public int dialogKind;
      public int sel;
      public boolean backAllowed;

      /*
       * Construct a new Choice object
       *
       * @param name the Choice object's name
       * @param values the values that can be selected from this Choice
       * @param optionCount the number of selectable options at the end of values
       */
      public Choice(String name, String[] values, int optionCount) {
	// The dialog kind and the picked option start at -1; rank starts at 3.
	this.rank = 3;
	this.dialogKind = -1;
	this.sel = -1;
	this.name = name;
	this.values = values;
	this.optionCount = optionCount;
      }

      /* 
       * Get the number of possible selectable values for the choice
       *
       * @return an int representing the number of values for the choice
       */
      public final int getLength() {
	return this.values.length;
      }
      
      /*
       * Replace the value at the current index
       *
       * @param value the new value for the current index
       */
      public final void setValue(String value) {
	// index must already be within values; setIndex does not check it.
	this.values[this.index] = value;
      }
      
      /*
       * Select an index and scroll the visible rows so that it stays in view
       * 
       */
      public final void setIndex(int index) {
	this.index = index;
	if(index < this.top) {
	  this.top = index;
	} else if(index > this.top + DrawUtil.visibleRows - 1) {
	  this.top = Math.max(0, index - DrawUtil.visibleRows + 1);
	}
      }
}
