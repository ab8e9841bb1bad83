/*
 * Splits text into lines that fit a pixel width, measured with the shared small font. It also
 * writes a record to the "SMS" record store. wrapText clears the static lines vector, builds a new
 * list of lines, and makes lines refer to that list. It breaks at a newline when the text before
 * it fits; otherwise it fits as many characters as it can and steps back to the last break
 * character. saveSmsRecord stores the stream's bytes, read before any are written, as record 1, or
 * adds a first record when the store is empty.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class TextUtil {
	/**
	 * Lines are spaced two pixels apart.
	 */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int lineHeight = font.getHeight() + 2;
	public static int wrapCursor = 0;
	public static int wrapOffset = 0;
	public static Vector lines = new Vector();
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	public static final Vector wrapText(String text, Font unusedFont, int maxWidth, String breakChars) {
		if (lines != null) {
			lines.removeAllElements();
			lines.setSize(0);
		}

		Font measureFont = font;
		wrapCursor = 0;
		wrapOffset = 0;
		Vector result = new Vector();
		// The previous line's length is the starting guess for the next line's end; the first line
		// starts from 1.
		int lastEnd = 1;
		int end = 0;

		try {
			while(!text.equals("")) {
				// A newline at index 0 leaves end at 0, which adds an empty line; the newline is
				// then dropped below.
				if ((end = text.indexOf("\n")) > 0 && measureFont.stringWidth(text.substring(0, end)) > maxWidth) {
					end = -1;
				}

				if (end == -1) {
					// When the remaining text is shorter than the last line and fits, it becomes
					// the final line whole.
					if (lastEnd > text.length() && measureFont.stringWidth(text) <= maxWidth) {
						end = text.length();
					} else {
						end = lastEnd > text.length() ? text.length() : lastEnd;
						// Starts by shrinking when the first guess is too wide, and by growing
						// otherwise.
						int step = measureFont.stringWidth(text.substring(0, end)) > maxWidth ? -1 : 1;

						// Move the end until the line fits and the next character would not
						while(measureFont.stringWidth(text.substring(0, end)) > maxWidth || end < text.length() && measureFont.stringWidth(text.substring(0, end + 1)) <= maxWidth) {
							if ((end += step) == text.length()) {
								break;
							}
						}
					}

					if (!breakChars.equals("")) {
						int fitEnd = end;
						if (end < text.length()) {
							// Step back to the last break character; keep the fitted end if there is none
							do {
								// The test looks at the character before end, so the break
								// character stays on the current line: for "ab cd" with a fitted
								// end of 4, end steps back to 3, giving "ab " and then "cd".
								if (breakChars.indexOf(text.substring(end - 1, end)) != -1) {
									break;
								}
							} while (--end != 0);

							if (end == 0) {
								end = fitEnd;
							}
						}
					}
				}

				lastEnd = end;
				result.addElement(text.substring(0, end));
				if (end == text.length()) {
					text = "";
				} else {
					text = text.substring(end);
					// Only the newline that ended the line is removed; any further newlines start
					// empty lines.
					if (text.substring(0, 1).equals("\n")) {
						text = text.substring(1);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("getsubsection:").append(e).toString());
		}

		lines = result;
		return result;
	}

	public static final synchronized void saveSmsRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("SMS", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			byte[] data = byteStream.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			dataStream.close();
			byteStream.close();
		} catch (Exception e) {
			System.out.println("Can't save SMS RMS");
		} finally {
			try {
				if (store != null) {
					// Closing in finally releases the store even when writing failed.
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

	}
}
