/*
 * Builds a plain-text hardware and operating-system report from OSHI's SystemInfo, one titled
 * section per subsystem. buildReport creates the SystemInfo and then calls the section appenders
 * in a fixed order, and all of them write into one shared StringBuilder. Each value is wrapped in
 * a Supplier and passed to appendEntry, which evaluates it and prints "Unknown" for an exception,
 * null or a blank result, so one failing getter costs only its own line. Device enumerations run
 * inside appendGuarded, so if the list itself fails, that section gets an "unavailable" note and
 * the later sections are still written.
 */
package dev.brivezo.commander.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Display;
import oshi.hardware.Firmware;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.PhysicalMemory;
import oshi.hardware.PowerSource;
import oshi.hardware.Sensors;
import oshi.hardware.SoundCard;
import oshi.hardware.VirtualMemory;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;
import oshi.util.EdidUtil;
import oshi.util.FormatUtil;

final class ComputerInfoReport {

	/**
	 * Every line break in the report uses the host platform's convention.
	 */
	private static final String LINE_SEPARATOR = System.lineSeparator();
	/**
	 * Uses the zone that is the system default when the class loads, with seconds precision and no
	 * zone suffix in the output.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ComputerInfoReport() {
	}

	/**
	 * The title line is appended first so that even the failure path returns a headed report.
	 */
	static String buildReport() {
		StringBuilder report = new StringBuilder("Computer Information").append(LINE_SEPARATOR);
		final SystemInfo systemInfo;
		try {
			systemInfo = new SystemInfo();
		} catch (RuntimeException | LinkageError exception) {
			return report.append(LINE_SEPARATOR)
					.append("Computer information is unavailable: ")
					.append(describeError(exception))
					.append(LINE_SEPARATOR)
					.toString();
		}
		HardwareAbstractionLayer hardware = systemInfo.getHardware();
		OperatingSystem operatingSystem = systemInfo.getOperatingSystem();

		// The call order here is the section order of the output; each appender starts its section
		// with appendLine, which adds a blank line and a heading.
		appendOperatingSystem(report, operatingSystem);
		appendComputerSystem(report, hardware.getComputerSystem());
		appendProcessor(report, hardware.getProcessor());
		appendMemory(report, hardware.getMemory());
		appendGraphicsCards(report, hardware);
		appendDisplays(report, hardware);
		appendDisks(report, hardware);
		appendFileStores(report, operatingSystem);
		appendNetworkInterfaces(report, hardware);
		appendSoundCards(report, hardware);
		appendPowerSources(report, hardware);
		appendSensors(report, hardware);
		return report.toString();
	}

	private static void appendOperatingSystem(StringBuilder report, OperatingSystem operatingSystem) {
		appendLine(report, "\ud83d\udda5\ufe0f  Operating system");
		// may be null; lambdas defer the dereference so failures are reported as "Unknown"
		NetworkParams networkParams = safeGet(operatingSystem::getNetworkParams);
		appendEntry(report, "Host name", () -> networkParams.getHostName());
		appendEntry(report, "Domain", () -> networkParams.getDomainName());
		appendEntry(report, "Name", operatingSystem::toString);
		appendEntry(report, "Manufacturer", operatingSystem::getManufacturer);
		appendEntry(report, "Family", operatingSystem::getFamily);
		// getVersionInfo() is dereferenced inside the lambda, so a null version info becomes
		// "Unknown" instead of aborting the section.
		appendEntry(report, "Version", () -> operatingSystem.getVersionInfo().toString());
		appendEntry(report, "Architecture", () -> operatingSystem.getBitness() + "-bit");
		// The boot time is read as epoch seconds and converted to an Instant so
		// TIMESTAMP_FORMATTER can render it in local time.
		appendEntry(report, "Boot time",
				() -> TIMESTAMP_FORMATTER.format(Instant.ofEpochSecond(operatingSystem.getSystemBootTime())));
		appendEntry(report, "Uptime", () -> FormatUtil.formatElapsedSecs(operatingSystem.getSystemUptime()));
		appendEntry(report, "Elevated", () -> yesNo(operatingSystem.isElevated()));
		appendEntry(report, "Processes", () -> Integer.toString(operatingSystem.getProcessCount()));
		appendEntry(report, "Threads", () -> Integer.toString(operatingSystem.getThreadCount()));
		appendEntry(report, "DNS servers", () -> joinNames(networkParams.getDnsServers()));
		appendEntry(report, "IPv4 gateway", () -> networkParams.getIpv4DefaultGateway());
		appendEntry(report, "IPv6 gateway", () -> networkParams.getIpv6DefaultGateway());
	}

	private static void appendComputerSystem(StringBuilder report, ComputerSystem computerSystem) {
		appendLine(report, "\ud83d\udcbb  Computer system");
		appendEntry(report, "Manufacturer", computerSystem::getManufacturer);
		appendEntry(report, "Model", computerSystem::getModel);
		appendEntry(report, "Serial number", computerSystem::getSerialNumber);
		appendEntry(report, "Hardware UUID", computerSystem::getHardwareUUID);

		Firmware firmware = computerSystem.getFirmware();
		appendEntry(report, "Firmware manufacturer", firmware::getManufacturer);
		appendEntry(report, "Firmware name", firmware::getName);
		appendEntry(report, "Firmware description", firmware::getDescription);
		appendEntry(report, "Firmware version", firmware::getVersion);
		appendEntry(report, "Firmware release date", firmware::getReleaseDate);

		Baseboard baseboard = computerSystem.getBaseboard();
		appendEntry(report, "Baseboard manufacturer", baseboard::getManufacturer);
		appendEntry(report, "Baseboard model", baseboard::getModel);
		appendEntry(report, "Baseboard version", baseboard::getVersion);
		appendEntry(report, "Baseboard serial", baseboard::getSerialNumber);
	}

	private static void appendProcessor(StringBuilder report, CentralProcessor processor) {
		appendLine(report, "\ud83e\udde0  Processor");
		CentralProcessor.ProcessorIdentifier identifier = processor.getProcessorIdentifier();
		appendEntry(report, "Name", identifier::getName);
		appendEntry(report, "Vendor", identifier::getVendor);
		appendEntry(report, "Identifier", identifier::getIdentifier);
		appendEntry(report, "Family", identifier::getFamily);
		appendEntry(report, "Model", identifier::getModel);
		appendEntry(report, "Stepping", identifier::getStepping);
		appendEntry(report, "Processor ID", identifier::getProcessorID);
		appendEntry(report, "Microarchitecture", identifier::getMicroarchitecture);
		appendEntry(report, "64-bit", () -> yesNo(identifier.isCpu64bit()));
		appendEntry(report, "Vendor frequency", () -> formatFrequency(identifier.getVendorFreq()));
		appendEntry(report, "Physical packages", () -> Integer.toString(processor.getPhysicalPackageCount()));
		appendEntry(report, "Physical cores", () -> Integer.toString(processor.getPhysicalProcessorCount()));
		appendEntry(report, "Logical cores", () -> Integer.toString(processor.getLogicalProcessorCount()));
		appendEntry(report, "Max frequency", () -> formatFrequency(processor.getMaxFreq()));
	}

	private static void appendMemory(StringBuilder report, GlobalMemory memory) {
		appendLine(report, "\ud83e\uddee  Memory");
		appendEntry(report, "Total", () -> FormatUtil.formatBytes(memory.getTotal()));
		appendEntry(report, "Available", () -> FormatUtil.formatBytes(memory.getAvailable()));
		appendEntry(report, "Page size", () -> FormatUtil.formatBytes(memory.getPageSize()));

		VirtualMemory virtualMemory = memory.getVirtualMemory();
		appendEntry(report, "Swap total", () -> FormatUtil.formatBytes(virtualMemory.getSwapTotal()));
		appendEntry(report, "Swap used", () -> FormatUtil.formatBytes(virtualMemory.getSwapUsed()));
		appendEntry(report, "Virtual max", () -> FormatUtil.formatBytes(virtualMemory.getVirtualMax()));
		appendEntry(report, "Virtual in use", () -> FormatUtil.formatBytes(virtualMemory.getVirtualInUse()));

		// The module loop is guarded because getPhysicalMemory() itself can fail. Entries written
		// before such a failure stay in the report, and the note follows them.
		appendGuarded(report, () -> {
			int index = 0;
			for (PhysicalMemory module : memory.getPhysicalMemory()) {
				// The post-increment numbers modules from 0 in iteration order. A null or blank
				// bank label is shown as "(bank ?)".
				appendEntry(report, "Module " + index++, () -> firstNonBlank(module.getBankLabel(), "(bank ?)"));
				appendEntry(report, "    Capacity", () -> FormatUtil.formatBytes(module.getCapacity()));
				appendEntry(report, "    Clock speed", () -> formatFrequency(module.getClockSpeed()));
				appendEntry(report, "    Type", module::getMemoryType);
				appendEntry(report, "    Manufacturer", module::getManufacturer);
				appendEntry(report, "    Part number", module::getPartNumber);
			}
		});
	}

	private static void appendGraphicsCards(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83c\udfae  Graphics cards");
		appendGuarded(report, () -> {
			int index = 0;
			for (GraphicsCard graphicsCard : hardware.getGraphicsCards()) {
				appendEntry(report, "Card " + index++, graphicsCard::getName);
				appendEntry(report, "    Vendor", graphicsCard::getVendor);
				appendEntry(report, "    VRAM", () -> FormatUtil.formatBytes(graphicsCard.getVRam()));
				appendEntry(report, "    Device ID", graphicsCard::getDeviceId);
				appendEntry(report, "    Version", graphicsCard::getVersionInfo);
			}
		});
	}

	private static void appendDisplays(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83d\uddbc\ufe0f  Displays");
		appendGuarded(report, () -> {
			int index = 0;
			for (Display display : hardware.getDisplays()) {
				// The EDID bytes are read once per display and shared by every lambda below, and
				// each EdidUtil call parses its field from that array.
				byte[] edid = display.getEdid();
				appendEntry(report, "Display " + index++, () -> EdidUtil.getManufacturerID(edid));
				appendEntry(report, "    Model", () -> EdidUtil.getModel(edid));
				appendEntry(report, "    Serial", () -> EdidUtil.getSerialNo(edid));
				appendEntry(report, "    Version", () -> EdidUtil.getVersion(edid));
				appendEntry(report, "    Digital", () -> yesNo(EdidUtil.isDigital(edid)));
				// For example, readings of 60 and 34 give "60 cm x 34 cm".
				appendEntry(report, "    Physical size",
						() -> EdidUtil.getHcm(edid) + " cm x " + EdidUtil.getVcm(edid) + " cm");
				appendEntry(report, "    Preferred resolution", () -> EdidUtil.getPreferredResolution(edid));
			}
		});
	}

	private static void appendDisks(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83d\udcbd  Disks");
		appendGuarded(report, () -> {
			int index = 0;
			for (HWDiskStore diskStore : hardware.getDiskStores()) {
				appendEntry(report, "Disk " + index++, diskStore::getName);
				appendEntry(report, "    Model", diskStore::getModel);
				appendEntry(report, "    Serial", diskStore::getSerial);
				appendEntry(report, "    Size", () -> FormatUtil.formatBytes(diskStore.getSize()));
				appendEntry(report, "    Type", diskStore::getDiskType);
				// Each partition gets its own unnumbered "    Partition" line under the disk that
				// owns it.
				for (HWPartition partition : diskStore.getPartitions()) {
					appendEntry(report, "    Partition", () -> describePartition(partition));
				}
			}
		});
	}

	/**
	 * Prefers the identification and falls back to the name when it is null or blank. The " @
	 * mount" suffix is added only for a non-blank mount point, so an unmounted partition ends at
	 * the closing bracket, e.g. "part1 [type, size]".
	 */
	private static String describePartition(HWPartition partition) {
		String mountPoint = partition.getMountPoint() == null || partition.getMountPoint().isBlank()
				? ""
				: " @ " + partition.getMountPoint();
		return firstNonBlank(partition.getIdentification(), partition.getName()) + " ["
				+ partition.getType() + ", " + FormatUtil.formatBytes(partition.getSize()) + "]" + mountPoint;
	}

	private static void appendFileStores(StringBuilder report, OperatingSystem operatingSystem) {
		appendLine(report, "\ud83d\uddc4\ufe0f  File stores");
		appendGuarded(report, () -> {
			int index = 0;
			// getFileSystem() is called inside the guard, so a failure there is reported as
			// unavailable rather than propagating.
			for (OSFileStore fileStore : operatingSystem.getFileSystem().getFileStores()) {
				// Shows the volume, or the store name if the volume is null or blank.
				appendEntry(report, "Volume " + index++,
						() -> firstNonBlank(fileStore.getVolume(), fileStore.getName()));
				appendEntry(report, "    Mount", fileStore::getMount);
				appendEntry(report, "    Label", fileStore::getLabel);
				appendEntry(report, "    Type", fileStore::getType);
				appendEntry(report, "    Total", () -> FormatUtil.formatBytes(fileStore.getTotalSpace()));
				appendEntry(report, "    Usable", () -> FormatUtil.formatBytes(fileStore.getUsableSpace()));
			}
		});
	}

	private static void appendNetworkInterfaces(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83c\udf10  Network interfaces");
		appendGuarded(report, () -> {
			int index = 0;
			for (NetworkIF networkInterface : hardware.getNetworkIFs()) {
				appendEntry(report, "Interface " + index++, networkInterface::getName);
				appendEntry(report, "    Display name", networkInterface::getDisplayName);
				appendEntry(report, "    MAC address", networkInterface::getMacaddr);
				// A speed of zero or below prints "Unknown" rather than "0 bps".
				appendEntry(report, "    Speed",
						() -> networkInterface.getSpeed() > 0
								? FormatUtil.formatValue(networkInterface.getSpeed(), "bps")
								: "Unknown");
				// The MTU is printed as the raw number, with no check for zero.
				appendEntry(report, "    MTU", () -> Long.toString(networkInterface.getMTU()));
				appendEntry(report, "    IPv4", () -> joinNames(networkInterface.getIPv4addr()));
				appendEntry(report, "    IPv6", () -> joinNames(networkInterface.getIPv6addr()));
				appendEntry(report, "    Status", () -> String.valueOf(networkInterface.getIfOperStatus()));
			}
		});
	}

	private static void appendSoundCards(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83d\udd0a  Sound cards");
		appendGuarded(report, () -> {
			int index = 0;
			for (SoundCard soundCard : hardware.getSoundCards()) {
				appendEntry(report, "Card " + index++, soundCard::getName);
				appendEntry(report, "    Codec", soundCard::getCodec);
				appendEntry(report, "    Driver version", soundCard::getDriverVersion);
			}
		});
	}

	private static void appendPowerSources(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83d\udd0b  Power sources");
		appendGuarded(report, () -> {
			int index = 0;
			for (PowerSource powerSource : hardware.getPowerSources()) {
				appendEntry(report, "Source " + index++, powerSource::getName);
				appendEntry(report, "    Remaining capacity",
						() -> formatPercent(powerSource.getRemainingCapacityPercent()));
				appendEntry(report, "    Charging", () -> yesNo(powerSource.isCharging()));
				appendEntry(report, "    Discharging", () -> yesNo(powerSource.isDischarging()));
				appendEntry(report, "    On AC power", () -> yesNo(powerSource.isPowerOnLine()));
				appendEntry(report, "    Time remaining",
						() -> formatTimeRemaining(powerSource.getTimeRemainingEstimated()));
			}
		});
	}

	private static void appendSensors(StringBuilder report, HardwareAbstractionLayer hardware) {
		appendLine(report, "\ud83c\udf21\ufe0f  Sensors");
		Sensors sensors = hardware.getSensors();
		// Non-positive readings are treated as absent: 0.0 gives "Unknown", while 45.26 gives
		// "45.3 °C". String.format uses the default locale, so the decimal separator may be a
		// comma.
		appendEntry(report, "CPU temperature", () -> {
			double cpuTemperature = sensors.getCpuTemperature();
			return cpuTemperature > 0 ? String.format("%.1f \u00b0C", cpuTemperature) : "Unknown";
		});
		appendEntry(report, "CPU voltage", () -> {
			double cpuVoltage = sensors.getCpuVoltage();
			return cpuVoltage > 0 ? String.format("%.2f V", cpuVoltage) : "Unknown";
		});
		// Readings are joined with ", ", so {1200, 900} gives "1200 rpm, 900 rpm". A null or empty
		// array prints "Unknown", while zero entries are still listed.
		appendEntry(report, "Fan speeds", () -> {
			int[] fanSpeeds = sensors.getFanSpeeds();
			if (fanSpeeds == null || fanSpeeds.length == 0) {
				return "Unknown";
			}
			StringBuilder builder = new StringBuilder();
			for (int fanSpeed : fanSpeeds) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(fanSpeed).append(" rpm");
			}
			return builder.toString();
		});
	}

	/**
	 * The leading separator leaves a blank line before each heading. Headings are not indented,
	 * while appendEntry indents entries by two spaces.
	 */
	private static void appendLine(StringBuilder report, String text) {
		report.append(LINE_SEPARATOR).append(text).append(LINE_SEPARATOR);
	}

	/**
	 * Evaluates the supplier lazily, so any getter failure is contained in this one line. The
	 * value is trimmed, and null, blank, RuntimeException and LinkageError all become "Unknown";
	 * other Errors still propagate.
	 */
	private static void appendEntry(StringBuilder report, String label, Supplier<String> valueSupplier) {
		String value;
		try {
			String rawValue = valueSupplier.get();
			value = rawValue == null || rawValue.isBlank() ? "Unknown" : rawValue.trim();
		} catch (RuntimeException | LinkageError exception) {
			value = "Unknown";
		}
		report.append("  ").append(label).append(": ").append(value).append(LINE_SEPARATOR);
	}

	/**
	 * Unlike appendEntry, this cannot undo partial output: entries appended before the exception
	 * remain, and the "(unavailable: ...)" note is appended after them.
	 */
	private static void appendGuarded(StringBuilder report, Runnable section) {
		try {
			section.run();
		} catch (RuntimeException | LinkageError exception) {
			report.append("  (unavailable: ").append(describeError(exception)).append(")").append(LINE_SEPARATOR);
		}
	}

	/**
	 * Returns null on failure, so a caller must not dereference the result outside a supplier
	 * passed to appendEntry.
	 */
	private static <T> T safeGet(Supplier<T> valueSupplier) {
		try {
			return valueSupplier.get();
		} catch (RuntimeException | LinkageError exception) {
			return null;
		}
	}

	/**
	 * null or empty gives "Unknown"; {"a", "b"} gives "a, b".
	 */
	private static String joinNames(String[] values) {
		if (values == null || values.length == 0) {
			return "Unknown";
		}
		return String.join(", ", values);
	}

	/**
	 * Zero or negative frequencies mean no reading and print "Unknown"; positive values are scaled
	 * to a unit by FormatUtil.formatHertz.
	 */
	private static String formatFrequency(long hertz) {
		return hertz > 0 ? FormatUtil.formatHertz(hertz) : "Unknown";
	}

	/**
	 * Expects a fraction, not a percentage: 0.875 becomes 87.5 and prints "88%". There is no guard
	 * for negative input.
	 */
	private static String formatPercent(double fraction) {
		return String.format("%.0f%%", fraction * 100.0);
	}

	/**
	 * The -1.5 cutoff splits the negative codes: -2.0 gives "Unlimited" and -1.0 gives
	 * "Calculating". A non-negative value is truncated by the cast, so 3725.9 is formatted as 3725
	 * seconds.
	 */
	private static String formatTimeRemaining(double seconds) {
		if (seconds < -1.5) {
			return "Unlimited";
		}
		if (seconds < 0) {
			return "Calculating";
		}
		return FormatUtil.formatElapsedSecs((long) seconds);
	}

	private static String yesNo(boolean value) {
		return value ? "Yes" : "No";
	}

	/**
	 * Only the first argument is checked. A blank or null fallback is returned as-is, and
	 * appendEntry then turns it into "Unknown".
	 */
	private static String firstNonBlank(String first, String fallback) {
		return first == null || first.isBlank() ? fallback : first;
	}

	/**
	 * Uses the message when there is one; an exception with a null message is shown by its simple
	 * class name, e.g. "UnsatisfiedLinkError".
	 */
	private static String describeError(Throwable throwable) {
		return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
	}
}
