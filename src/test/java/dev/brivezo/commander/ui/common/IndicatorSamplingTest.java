/*
 * Checks that CpuMeter and MemoryIndicator call their sampling suppliers only while visible. Each
 * gets a supplier that counts its calls; with both hidden in a packed frame no sample may be taken
 * over 2.3 seconds, and once shown each must sample at least twice in the same time.
 */
package dev.brivezo.commander.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class IndicatorSamplingTest {

	@Test
	void hiddenIndicatorsStopSampling() throws Exception {
		AtomicInteger cpuSamples = new AtomicInteger();
		AtomicInteger memorySamples = new AtomicInteger();
		JFrame frame = new JFrame();
		CpuMeter cpu = new CpuMeter(() -> cpuSamples.incrementAndGet() / 100d);
		MemoryIndicator memory = new MemoryIndicator(() -> {
			memorySamples.incrementAndGet();
			return new MemoryIndicator.Snapshot(1, 2, 4, 8, 4);
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				JPanel bar = new JPanel();
				bar.add(cpu);
				bar.add(memory);
				frame.add(bar);
				frame.pack();
				cpu.setVisible(false);
				memory.setVisible(false);
			});
			// Counts are taken after hiding, so samples made while building and packing the frame
			// do not count.
			int cpuBefore = cpuSamples.get();
			int memoryBefore = memorySamples.get();
			Thread.sleep(2_300);
			assertEquals(cpuBefore, cpuSamples.get());
			assertEquals(memoryBefore, memorySamples.get());

			SwingUtilities.invokeAndWait(() -> {
				cpu.setVisible(true);
				memory.setVisible(true);
			});
			Thread.sleep(2_300);
			// Two samples within 2,300 ms require an interval of no more than about 1,150 ms
			// between them.
			assertTrue(cpuSamples.get() >= cpuBefore + 2);
			assertTrue(memorySamples.get() >= memoryBefore + 2);
		} finally {
			// Disposed on the event dispatch thread, even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
