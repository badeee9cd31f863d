/*
 * parseSentence runs one regex over the sentence. Each non-empty match becomes a TimeUnit through
 * normalise and is replaced by the tag in the kept text. normalise picks the date from the
 * relative-day, weekday or month-day groups, else today, and then adds an optional 24-hour time.
 * number reads Arabic or Chinese numerals.
 */
package com.calretro.busquery.time;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Finds the Chinese date and time expressions of a sentence (今天/明天/後天, 這/下 禮拜二, 12月25日,
// 下午3點半...), puts a tag in their place and normalises them from today's date.
public class ExtractTimeTag {
	private static final String NUMBER = "(\\d{1,2}|[零一二兩三四五六七八九十]{1,3})";
	/**
	 * Groups: 1 relative day, 2 week prefix, 3 weekday, 4 and 5 month and day, 6 day period, 7
	 * hour, 8 minute, 9 半. Both halves are optional.
	 */
	private static final Pattern EXPRESSION = Pattern.compile("(?:(今天|今日|明天|明日|大後天|後天)"
			+ "|(這|本|下下|下)?(?:禮拜|星期|週)([一二三四五六日天])|" + NUMBER + "月" + NUMBER + "[日號])?"
			+ "(?:(早上|上午|中午|下午|晚上)?" + NUMBER + "[點時](?:" + NUMBER + "分|(半))?)?");
	private static final String DIGITS = "零一二三四五六七八九";

	private LocalDate today;

	public ExtractTimeTag() {
		this(LocalDate.now());
	}

	public ExtractTimeTag(LocalDate today) {
		this.today = today;
	}

	public TimeParseResult parseSentence(String sentence, String tag) {
		ArrayList<TimeUnit> units = new ArrayList<TimeUnit>();
		StringBuffer remaining = new StringBuffer();
		Matcher m = EXPRESSION.matcher(sentence);
		while (m.find()) {
			// Because every part is optional, empty matches occur between expressions and are
			// skipped.
			if (m.group().isEmpty())
				continue;
			units.add(new TimeUnit(normalise(m)));
			m.appendReplacement(remaining, Matcher.quoteReplacement(tag));
		}
		// No expression means null, and the tail is never appended.
		if (units.isEmpty())
			return null;
		m.appendTail(remaining);
		return new TimeParseResult(remaining.toString(), units.toArray(new TimeUnit[0]));
	}

	private String normalise(Matcher m) {
		LocalDate date = today;
		if (m.group(1) != null) {
			// 大後天 is the only three-character choice, so it gives +3 days and 後天 gives +2.
			date = today.plusDays("今天今日".contains(m.group(1)) ? 0 : "明天明日".contains(m.group(1)) ? 1 : m.group(1).length() == 3 ? 3 : 2);
		} else if (m.group(3) != null) {
			int weeks = m.group(2) == null ? 0 : m.group(2).equals("下") ? 1 : m.group(2).equals("下下") ? 2 : 0;
			int day = "日天".contains(m.group(3)) ? 7 : number(m.group(3));
			// On a Wednesday, 下禮拜二 is this week's Monday plus one week plus one day, so next
			// Tuesday. 這 and 本 add no weeks.
			date = today.with(DayOfWeek.MONDAY).plusWeeks(weeks).plusDays(day - 1);
		} else if (m.group(4) != null) {
			// An impossible date such as 2月30日 throws DateTimeException out of parseSentence.
			date = LocalDate.of(today.getYear(), number(m.group(4)), number(m.group(5)));
		}
		String time = "xx:xx";
		if (m.group(7) != null) {
			int hour = number(m.group(7));
			String period = m.group(6);
			// 下午3點 becomes 15:00, and 晚上12點 stays 12. 中午 is never shifted.
			if (period != null && (period.equals("下午") || period.equals("晚上")) && hour < 12)
				hour += 12;
			int minute = m.group(9) != null ? 30 : m.group(8) != null ? number(m.group(8)) : 0;
			time = String.format("%02d:%02d", hour, minute);
		}
		return date + " " + time;
	}

	// 3, 十二, 二十五, 兩
	private static int number(String text) {
		if (Character.isDigit(text.charAt(0)))
			return Integer.parseInt(text);
		text = text.replace('兩', '二');
		int tens = text.indexOf('十');
		if (tens < 0)
			return DIGITS.indexOf(text.charAt(0));
		// 十二 gives high 1 and low 2, so 12. 二十 gives 20 and 二十五 gives 25.
		int high = tens == 0 ? 1 : DIGITS.indexOf(text.charAt(0));
		int low = tens == text.length() - 1 ? 0 : DIGITS.indexOf(text.charAt(tens + 1));
		return high * 10 + low;
	}
}
