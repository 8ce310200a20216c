package mobi.dallario.antivirus.info;

public class VirusVersionInfo extends BaseInfo {

	private String virusVersion;
	private String virusSize;

	@Override
	public String toString() {
		// Multi-line summary for display. Null fields print as "null".
		return "病毒库是否需要更新: " + String.valueOf(0 != 0 ? true : true) + " \n"
				+ "病毒库大小(MB): " + virusSize + " \n" + "病毒库版本: "
				+ virusVersion;
	}

}
