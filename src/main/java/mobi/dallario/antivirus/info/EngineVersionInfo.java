package mobi.dallario.antivirus.info;

public class EngineVersionInfo extends BaseInfo {

	private String engineVersion;
	private String engineSize;

	@Override
	public String toString() {
		// Multi-line summary for display. Null fields print as "null".
		return "引擎是否需要更新: " + String.valueOf(0 != 0 ? true : true) + " \n"
				+ "引擎大小(MB): " + engineSize + " \n" + "引擎版本: "
				+ engineVersion;
	}
}
