package dev.brivezo.commander.service;

import lombok.Value;

/**
 * The state of an application update download, as UpdateProgressPanel shows it. Immutable.
 */
@Value
public class UpdateDownloadStatus {

	/** The release being downloaded. */
	AvailableUpdate release;

	/** Whether a download is running. */
	boolean downloading;

	/** Whether the download's total size, and so its percentage, is known. */
	boolean progressKnown;

	/** The downloaded share, 0 to 100. */
	int progressPercent;
}
