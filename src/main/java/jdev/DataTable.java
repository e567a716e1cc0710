package jdev;

/**
 * size is kept apart from table and is not checked against its length.
 */
public final class DataTable
{
	/* Table size */
	private int size;
	
	/* Data Table */
	private int[][] table;
	
	/* offset */
	short offset;
	
	/* Constructor */
	public DataTable(GameScreen screen) 
	{
	}
	
	/**
	 * Sets the whole table
	 * @param table table
	 */
	final void setTable(int[][] table, int size)
	{	
		// A null table leaves the previous table and size unchanged.
		if (table == null)
			return;
		
		/* Set moi */
		this.size = size;
		this.table = table;
	}// end sett
}
