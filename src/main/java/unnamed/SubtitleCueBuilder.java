/*
 * Accumulates one caption region: finished lines, a current line capped at 32 characters, and
 * style runs marking where underline, italics and colour change within that line. buildCue joins
 * the finished lines and the styled current line into one cue, and it derives the horizontal
 * anchor and position from indent plus tabOffset and the line from row. buildStyledText turns the
 * runs into spans for the current line.
 */
package unnamed;

import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;

public final class SubtitleCueBuilder {
    public int indent;
    public int mode;
    public int row;
    public int rowCount;
    public int tabOffset;
    public final ArrayList<CueStyleRun> styleSpans = new ArrayList<>();
    public final ArrayList<CharSequence> lines = new ArrayList<>();
    public final StringBuilder text = new StringBuilder();

    public SubtitleCueBuilder(int mode, int rowCount) {
        this.mode = mode;
        this.styleSpans.clear();
        this.lines.clear();
        this.text.setLength(0);
        this.row = 15;
        this.indent = 0;
        this.tabOffset = 0;
        this.rowCount = rowCount;
    }

    public final boolean isEmpty() {
        return this.styleSpans.isEmpty() && this.lines.isEmpty() && this.text.length() == 0;
    }

    public final void append(char c) {
        // Characters past the 32nd are dropped silently.
        if (this.text.length() < 32) {
            this.text.append(c);
        }
    }

    public final void backspace() {
        int length = this.text.length();
        if (length > 0) {
            this.text.delete(length - 1, length);
            // Walking back from the last run, each run whose end value equals the old length moves
            // back by one, and the walk stops at the first run that ends elsewhere; with text abc
            // and end values 1, 3, 3, both 3s become 2.
            for (int size = this.styleSpans.size() - 1; size >= 0; size--) {
                CueStyleRun cueStyleRun = this.styleSpans.get(size);
                if (cueStyleRun.end != length) {
                    return;
                }
                cueStyleRun.end = length - 1;
            }
        }
    }

    public final TextCue buildCue(int i) {
        int i2;
        float f;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for (int i3 = 0; i3 < this.lines.size(); i3++) {
            spannableStringBuilder.append((CharSequence) this.lines.get(i3));
            spannableStringBuilder.append('\n');
        }
        spannableStringBuilder.append((CharSequence) buildStyledText());
        if (spannableStringBuilder.length() == 0) {
            return null;
        }
        // i4 is the start column, length is the number of free columns to the right (negative on
        // overflow, and counting the newlines of finished lines), and i5 is the left gap minus the
        // right gap.
        int i4 = this.indent + this.tabOffset;
        int length = (32 - i4) - spannableStringBuilder.length();
        int i5 = i4 - length;
        // Without a given anchor, pick one from how far the text sits from each edge
        if (i == Integer.MIN_VALUE) {
            // Only mode 2 can centre or anchor at the end: start column 20 with 10 characters
            // gives length 2 and i5 18, so anchor 2 and position (30 / 32) × 0.8 + 0.1 = 0.85,
            // while start column 4 with 10 characters gives i5 -14, anchor 0 and position 0.2.
            if (this.mode == 2 && (Math.abs(i5) < 3 || length < 0)) {
                i2 = 1;
            } else if (this.mode == 2 && i5 > 0) {
                i2 = 2;
            } else {
                i2 = 0;
            }
        } else {
            i2 = i;
        }
        if (i2 == 1) {
            f = 0.5f;
        } else if (i2 == 2) {
            f = ((32 - length) / 32.0f) * 0.8f;
            f += 0.1f;
        } else {
            f = (i4 / 32.0f) * 0.8f;
            f += 0.1f;
        }
        int i6 = this.row;
        // Rows above 7 are offset by -17, so row 15 gives -2; in mode 1 a lower row is shifted by
        // rowCount - 1, so row 3 with four rows gives 0.
        if (i6 > 7) {
            i6 -= 17;
        } else if (this.mode == 1) {
            i6 -= this.rowCount - 1;
        }
        return new TextCue(spannableStringBuilder, Layout.Alignment.ALIGN_NORMAL, null, null, i6, 1, Integer.MIN_VALUE, f, i2, Integer.MIN_VALUE, -3.4028235E38f, -3.4028235E38f, -3.4028235E38f, false, -16777216, Integer.MIN_VALUE, 0.0f);
    }

    public final SpannableString buildStyledText() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(this.text);
        int length = spannableStringBuilder.length();
        int i = -1;
        int i2 = -1;
        int i3 = 0;
        boolean z2 = false;
        int i4 = -1;
        int i5 = -1;
        // Each run starts at its end value and lasts until the next run's end value or the text
        // length; only runs that hold text open or close spans, but empty runs still update the
        // carried italic flag and colour.
        for (int i6 = 0; i6 < this.styleSpans.size(); i6++) {
            CueStyleRun cueStyleRun = this.styleSpans.get(i6);
            boolean z3 = cueStyleRun.underline;
            int i7 = cueStyleRun.style;
            // Style 8 keeps both the italic flag and the colour, style 7 turns italics on and
            // keeps the colour, and any other style turns italics off and takes its colour from
            // the table.
            if (i7 != 8) {
                z2 = i7 == 7;
                if (i7 != 7) {
                    i5 = CueColors.COLORS[i7];
                }
            }
            int i8 = cueStyleRun.end;
            if (i8 != (i6 + 1 < this.styleSpans.size() ? this.styleSpans.get(i6 + 1).end : length)) {
                if (i != -1 && !z3) {
                    spannableStringBuilder.setSpan(new UnderlineSpan(), i, i8, 33);
                    i = -1;
                } else if (i == -1 && z3) {
                    i = i8;
                }
                if (i2 != -1 && !z2) {
                    spannableStringBuilder.setSpan(new StyleSpan(2), i2, i8, 33);
                    i2 = -1;
                } else if (i2 == -1 && z2) {
                    i2 = i8;
                }
                // A colour change closes the previous colour span at this run's start; an i4 of -1
                // means no colour has been set yet.
                if (i5 != i4) {
                    if (i4 != -1) {
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(i4), i3, i8, 33);
                    }
                    i3 = i8;
                    i4 = i5;
                }
            }
        }
        // Spans still open after the last run extend to the end of the text unless they would be
        // empty; flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
        if (i != -1 && i != length) {
            spannableStringBuilder.setSpan(new UnderlineSpan(), i, length, 33);
        }
        if (i2 != -1 && i2 != length) {
            spannableStringBuilder.setSpan(new StyleSpan(2), i2, length, 33);
        }
        if (i3 != length && i4 != -1) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(i4), i3, length, 33);
        }
        return new SpannableString(spannableStringBuilder);
    }
}
