package mobi.dallario.antivirus.info;

import android.content.Context;

/**
 * Holds the engine and virus library version records. Both are null until assigned.
 */
public class CheckInfoUnit extends BaseInfo {

	private Context context;
	private static final String ERROR_CHECKUPDATE_IS_NULL = "ERROR_CHECKUPDATE_IS_NULL";
	public EngineVersionInfo engineVersionInfo;
	public VirusVersionInfo virusVersionInfo;

	public CheckInfoUnit(Context context) {
		this.context = context;
	}

	@Override
	public String toString() {
		return null;
	}
}
