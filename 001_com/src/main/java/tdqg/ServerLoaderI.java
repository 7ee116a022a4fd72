/*
 * Shared type through which ForeignServer calls the ServerLoader instance it creates via a
 * separate class loader, forwarding each public call here.
 */
package tdqg;

import java.io.IOException;

public interface ServerLoaderI {

	/**
	 * ForeignServer passes nulls for unused arguments: all null for schemas, only schema for
	 * tables, only ftbl for columns.
	 */
	public void help(String link, String schema, String ftbl); 
	public void create(String t, String ftbl) throws IOException;
	public void drop(String t) throws IOException;		
	public void show();
	public void show(String t);
	public void describe(String t);	
	public void setSessionOverride(String value);

}
