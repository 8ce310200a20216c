/*
 * Declares only a log tag and a private constructor, so no instances exist.
 */
package mobi.dallario.db.queries;

public class DeleteQueries {
	
	@SuppressWarnings("unused")
	private static String TAG = "DeleteQueries";

	private DeleteQueries(){
		//limit instantiation
	}

}
