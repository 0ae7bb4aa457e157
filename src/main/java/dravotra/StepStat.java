/*
 * Collects the timings of one script step: the constructor records the first duration, addDuration
 * appends more, and the minimum, maximum and average are recomputed from the full list on each
 * call. Instances sort case-insensitively by script filename followed by step text.
 */
package dravotra;

import java.util.ArrayList;
import java.util.List;

public class StepStat implements Comparable<StepStat>
{
	private String scriptPath;
	private String scriptFilename;
	private String step;
	private String date;
	private String time;
	/**
	 * This list is never empty because the constructor adds a value, so get(0) in min/max and the
	 * division in the average always have an element.
	 */
	private List<Long> durations = new ArrayList<Long>();

	public StepStat(String scriptPath, String scriptFilename, String step, String date, String time, long duration)
	{
		this.scriptPath = scriptPath;
		this.scriptFilename = scriptFilename;
		this.step = step;
		this.date = date;
		this.time = time;
		this.durations.add(duration);
	}

	public String getScriptPath()
	{
		return scriptPath;
	}

	public void setScriptPath(String scriptPath)
	{
		this.scriptPath = scriptPath;
	}

	public String getStep()
	{
		return step;
	}

	public void setStep(String step)
	{
		this.step = step;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public int getNoDurations()
	{
		return durations.size();
	}

	public long getMinDuration()
	{
		long min = durations.get(0);
		for (long d : durations)
		{
			if (d < min)
				min = d;
		}
		return min;
	}

	public long getMaxDuration()
	{
		long max = durations.get(0);
		for (long d : durations)
		{
			if (d > max)
				max = d;
		}
		return max;
	}

	public long getAverageDuration()
	{
		long total = 0;
		for (long d : durations)
		{
			total += d;
		}
		// Integer division truncates toward zero. For durations 3 and 4, the total 7 divided by 2
		// gives 3.
		return total / durations.size();
	}

	public void addDuration(long duration)
	{
		durations.add(duration);
	}

	public String getScriptFilename()
	{
		return scriptFilename;
	}

	public void setScriptFilename(String scriptFilename)
	{
		this.scriptFilename = scriptFilename;
	}

	@Override
	public int compareTo(StepStat compareTo)
	{
		// Lower-casing both parts makes the order ignore case, so "Login"/"Click" and
		// "login"/"click" compare as 0.
		String compareString = scriptFilename.toLowerCase() + step.toLowerCase();
		String compareToString = compareTo.getScriptFilename().toLowerCase() + compareTo.getStep().toLowerCase();
		return compareString.compareTo(compareToString);
	}
}
