package mobi.dallario.antivirus.info;

public abstract class BaseInfo {

	// 是否更新
	public boolean isCheckUpdate = false;

	@Override
	public abstract String toString();

	/**
	 * Scales by 1024. Below 100 units it shows one decimal, above that none. Examples: 1536 gives
	 * "1.5 KB", 153600 gives "150 KB", 512 gives "512 B".
	 */
	protected static String convertFileSize(long size) {
		String result = null;
		if (size >= 1024 * 1024 * 1024) {
			result = String.format("%.1f GB",
					(float) size / (1024 * 1024 * 1024));
		} else if (size >= 1024 * 1024) {
			float resultKb = (float) size / (1024 * 1024);
			if (resultKb > 100) {
				result = String.format("%.0f MB",
						(float) size / (1024 * 1024));
			} else {
				result = String.format("%.1f MB",
						(float) size / (1024 * 1024));
			}
		} else if (size >= 1024) {
			float resultKb = (float) size / 1024;
			if (resultKb > 100) {
				result = String.format("%.0f KB", (float) size / (1024));
			} else {
				result = String.format("%.1f KB", (float) size / (1024));
			}
		} else {
			result = String.format("%d B", size);
		}

		return result;
	}

}
