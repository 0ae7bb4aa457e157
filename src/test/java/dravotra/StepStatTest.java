package dravotra;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StepStatTest {

	@Test
	public void countsDurationsAndOrdersByScriptAndStep() {
		// The constructor's 300 is the first duration: three in all, average (300 + 100 + 500) / 3
		// = 300.
		StepStat stat = new StepStat("/scripts", "Login.txt", "Click", "2026-12-12", "10:00", 300);
		stat.addDuration(100);
		stat.addDuration(500);
		assertEquals(3, stat.getNoDurations());
		assertEquals(100, stat.getMinDuration());
		assertEquals(500, stat.getMaxDuration());
		assertEquals(300, stat.getAverageDuration());

		List<StepStat> stats = new ArrayList<StepStat>();
		stats.add(new StepStat("/scripts", "login.txt", "Write", "", "", 1));
		stats.add(stat);
		stats.add(new StepStat("/scripts", "Basket.txt", "Wait", "", "", 1));
		// Click precedes Write whether Login.txt and login.txt compare with case or without.
		Collections.sort(stats);
		assertEquals("Basket.txt", stats.get(0).getScriptFilename());
		assertEquals("Click", stats.get(1).getStep());
		assertEquals("Write", stats.get(2).getStep());
	}
}
