import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Menu and message box: a title over a table of rows, each at a fixed index, where unset rows take
 * no space. A row is a text (wrapped to the width, backslash-n breaks a line) with images or a
 * sprite icon, and is either shown only, selectable (reports its id), an option (left and right
 * change its value) or a text input (edited in a native TextBox). Up to three soft-key commands
 * are bound to slots and shown through Device when the dialog is reset or laid out. update hands
 * out one result at a time: {0, cmd} for a command, {1, id} for a chosen or changed row.
 */
public final class Dialog implements CommandListener {
	private static final int	SHOWN		= 1;
	private static final int	OPTION		= 2;
	private static final int	INPUT		= 3;
	private static final int	PAD			= 4;

	private static Font		titleFont;
	private static Font		bodyFont;
	/** The dialog whose input row is open in the native editor. */
	private static Dialog		editing;

	/** Focused row, or -1 when there is no selectable row. */
	public int	selected;
	public int	width;
	/** Visible box height: the requested height, or less when the content is shorter. */
	public int	height;
	/** Height of the whole content: title, rows and padding. */
	public int	totalHeight;

	private int			style;
	private int			boxHeight;
	private int			top;
	private int			scroll;
	private boolean		active;
	private int[]		result;
	private int[]		commands	= { -1, -1, -1 };

	private String		title;
	private Image		titleImage;
	private String[]	titleLines;

	// Per row; kind -1 marks an unset row.
	private int[]		kinds;
	private int[]		ids;
	private String[]	texts;
	private Image[][]	images;
	private Sprite[]	icons;
	private String[][]	choices;
	private int[]		values;
	private int[]		marks;
	private String[]	inputs;
	private int[]		modes;
	private int[]		limits;
	private String[][]	lines;
	private int[]		tops;
	private int[]		sizes;
	private int			editRow;

	/**
	 * kind tells menus (0) from text panels (1, 2); only the rows decide the behaviour. Bit 0 of
	 * style centres the rows' text.
	 */
	public final void setLayout(int kind, int rows, int style) {
		this.style = style;
		kinds = new int[rows];
		ids = new int[rows];
		texts = new String[rows];
		images = new Image[rows][];
		icons = new Sprite[rows];
		choices = new String[rows][];
		values = new int[rows];
		marks = new int[rows];
		inputs = new String[rows];
		modes = new int[rows];
		limits = new int[rows];
		lines = new String[rows][];
		tops = new int[rows];
		sizes = new int[rows];
		for (int i = 0; i < rows; i++) {
			// Rows stay unset, taking no space and no focus, until a setter fills them.
			kinds[i] = -1;
		}
		selected = -1;
	}

	/** Sets (replaces) the title. */
	public final void addTitle(String text, Image image, int align) {
		title = text;
		titleImage = image;
	}

	/** kind 0 is a selectable row reporting id, 1 a row that is only shown. */
	public final void setItem(int row, int kind, String text, Image[] imgs, int id) {
		kinds[row] = kind;
		texts[row] = text;
		images[row] = imgs;
		icons[row] = null;
		ids[row] = id;
	}

	/** Like setItem, with an animated icon left of the text. */
	public final void setSprite(int row, int kind, String text, Sprite icon, int id) {
		setItem(row, kind, text, null, id);
		icons[row] = icon;
	}

	/** An option row: the label with the current choice on the right. */
	public final void addOption(int row, String label, Image[] imgs, String[] choiceList, Image[] choiceImgs, int id) {
		setItem(row, OPTION, label, imgs, id);
		choices[row] = choiceList;
		values[row] = 0;
	}

	public final void addOption(int row, String label, Sprite icon, String[] choiceList, Image[] choiceImgs, int id) {
		addOption(row, label, (Image[])null, choiceList, choiceImgs, id);
		icons[row] = icon;
	}

	/** A text input row; mode is the TextField constraint of the editor. */
	public final void setInput(int row, int mode, String text, String label, Image[] imgs, int maxLength, int flags) {
		setItem(row, INPUT, label, imgs, row);
		inputs[row] = text == null ? "" : text;
		modes[row] = mode;
		limits[row] = maxLength;
	}

	/** Binds command cmd to soft-key slot 0 (left key), 1 or 2 (right key, 2 over 1); -1 clears the slot. */
	public final void setAlign(int cmd, int slot) {
		commands[slot] = cmd;
	}

	/** Sets the box size and lays the content out for it. */
	public final void setPosition(int w, int h) {
		width = w;
		boxHeight = h;
		measure();
	}

	/** Lays out again at the current size and shows the bound commands. */
	public final void layout() {
		measure();
		// Without any bound command, the soft keys are left as they were.
		if (commands[0] != -1 || commands[1] != -1 || commands[2] != -1) {
			Device.resetFrame();
			for (int i = 0; i < 3; i++) {
				if (commands[i] != -1) {
					// Slots 1 and 2 both map to the right key; slot 2 is written later, so it
					// wins.
					Device.shown[Math.min(i, 1)] = commands[i];
				}
			}
		}
	}

	/** Entering the screen: no pending result, top of the content, focus on the first row. */
	public final void reset() {
		result = null;
		scroll = 0;
		selected = -1;
		// From -1, moving forward focuses the first selectable row, or leaves -1 when there is
		// none.
		move(1);
		layout();
	}

	private void measure() {
		Font font = getFont(false);
		// The text width leaves PAD on both sides.
		int inner = width - (PAD << 1);
		titleLines = title == null ? new String[0] : wrapText(title, getFont(true), inner);
		top = PAD + titleLines.length * getFont(true).getHeight();
		if (titleImage != null) {
			top += titleImage.getHeight();
		}
		if (title != null || titleImage != null) {
			top += PAD;
		}
		int y = top;
		for (int r = 0; r < kinds.length; r++) {
			if (kinds[r] == -1) {
				continue;
			}
			int room = inner;
			int h = 0;
			if (icons[r] != null) {
				room -= icons[r].getWidth() + PAD;
				h = icons[r].getHeight();
			}
			if (kinds[r] == OPTION) {
				int widest = 0;
				for (int i = 0; i < choices[r].length; i++) {
					// The choice column is as wide as the widest choice plus PAD, so the label
					// does not rewrap when the value changes.
					widest = Math.max(widest, font.stringWidth(choices[r][i]) + PAD);
				}
				room -= widest;
			}
			lines[r] = texts[r] == null ? new String[0] : wrapText(texts[r], font, room);
			// An input row gets one more line for its entry box.
			int textHeight = (lines[r].length + (kinds[r] == INPUT ? 1 : 0)) * font.getHeight();
			for (int i = 0; images[r] != null && i < images[r].length; i++) {
				textHeight += images[r][i].getHeight();
			}
			tops[r] = y;
			sizes[r] = Math.max(h, textHeight);
			// 2 px between rows.
			y += sizes[r] + 2;
		}
		totalHeight = y + PAD;
		// Content shorter than the box shrinks the box; longer content scrolls.
		height = Math.min(boxHeight, totalHeight);
		follow();
	}

	/** Scrolls so that the focused row is in view. */
	private void follow() {
		if (selected >= 0) {
			// view is the row area below the title. For example, with top 30, view 50 and a row at
			// 100 of size 20, scroll 0 becomes max(min(0, 70), 100 + 20 - 30 - 50) = 40.
			int view = height - PAD - top;
			scroll = Math.min(scroll, tops[selected] - top);
			scroll = Math.max(scroll, tops[selected] + sizes[selected] - top - view);
		}
	}

	/** Moves the focus to the next selectable row in direction dir, wrapping; false if none. */
	private boolean move(int dir) {
		int n = kinds.length;
		for (int i = 1; i <= n; i++) {
			// Wraps both ways: from -1 forward gives row 0, and from 0 back gives row n - 1.
			int r = ((selected + dir * i) % n + n) % n;
			if (kinds[r] != -1 && kinds[r] != SHOWN) {
				selected = r;
				follow();
				return true;
			}
		}
		return false;
	}

	/** Steps the focused option's value, reporting it; false when there is nothing to change. */
	private boolean change(int dir) {
		// A pending result blocks a second change, so each step is reported once.
		if (selected < 0 || kinds[selected] != OPTION || choices[selected].length < 2 || result != null) {
			return false;
		}
		int n = choices[selected].length;
		// Wraps around: with 3 choices, 0 stepped back gives 2.
		values[selected] = (values[selected] + dir + n) % n;
		result = new int[] { 1, ids[selected] };
		return true;
	}

	private void activate() {
		if (selected < 0) {
			return;
		}
		if (kinds[selected] == INPUT) {
			edit();
		} else if (!change(1)) {
			result = new int[] { 1, ids[selected] };
		}
	}

	/**
	 * type 0 press, 1 release, 2 repeat, 3 command (code is the command id). Up and down move the
	 * focus, or scroll a text panel; left and right change an option; fire activates the focused
	 * row, or gives the slot-0 command when no row is selectable.
	 */
	public final void handleKey(int code, int type) {
		if (type == 3) {
			// Command ids 0, 3 and 4 act on the focused row instead of being reported.
			if (code == 0) {
				activate();
			} else if (code == 3) {
				edit();
			} else if (code == 4) {
				change(1);
			} else if (code == commands[0] || code == commands[1] || code == commands[2]) {
				result = new int[] { 0, code };
			}
			return;
		}
		// Releases do nothing; presses and repeats move and change.
		if (type == 1) {
			return;
		}
		int key = Device.mapKey(code);
		// 50 is '2' (up) and 56 is '8' (down). With no selectable row they scroll by one line,
		// kept between 0 and totalHeight - height.
		if ((key == 50 || key == 56) && !move(key == 50 ? -1 : 1)) {
			int line = getFont(false).getHeight();
			scroll = Math.max(0, Math.min(scroll + (key == 50 ? -line : line), totalHeight - height));
		} else if (key == 52 || key == 54) {
			change(key == 52 ? -1 : 1);
		} else if (key == 53 && type == 0) {
			if (selected >= 0) {
				activate();
			} else if (commands[0] != -1) {
				result = new int[] { 0, commands[0] };
			}
		}
	}

	/** Animates the row icons and returns the pending result once, or null. */
	public final int[] update(int delta) {
		// The label lets a shared sprite skip to the next row.
		next: for (int r = 0; r < icons.length; r++) {
			if (icons[r] == null) {
				continue;
			}
			// a sprite shared by several rows advances once
			for (int i = 0; i < r; i++) {
				if (icons[i] == icons[r]) {
					continue next;
				}
			}
			icons[r].animate(delta);
		}
		// Each result is handed out only once.
		int[] done = result;
		result = null;
		return done;
	}

	/** Draws the content with its top left corner at (x, y); the backdrop is the caller's. */
	public final void paint(Graphics g, int x, int y) {
		// Nothing is drawn before the first layout.
		if (titleLines == null) {
			return;
		}
		Font font = getFont(false);
		int lineHeight = font.getHeight();
		int ty = y + PAD;
		if (titleImage != null) {
			g.drawImage(titleImage, x + (width >> 1), ty, Graphics.HCENTER | Graphics.TOP);
			ty += titleImage.getHeight();
		}
		g.setColor(0);
		g.setFont(getFont(true));
		for (int i = 0; i < titleLines.length; i++) {
			g.drawString(titleLines[i], x + (width >> 1), ty, Graphics.HCENTER | Graphics.TOP);
			ty += getFont(true).getHeight();
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Rows are clipped to the area between the title and the bottom padding; the caller's clip
		// is restored below.
		g.clipRect(x, y + top, width, height - PAD - top);
		g.setFont(font);
		for (int r = 0; r < kinds.length; r++) {
			if (kinds[r] == -1 || lines[r] == null) {
				continue;
			}
			// Rows are shifted up by the scroll offset.
			int ry = y + tops[r] - scroll;
			int left = x + PAD;
			int right = x + width - PAD;
			if (r == selected) {
				g.setColor(0xF4CD6D);
				g.fillRect(x + 2, ry - 1, width - 4, sizes[r] + 2);
			}
			if (icons[r] != null) {
				icons[r].draw(g, left + icons[r].getAnchorX(), ry + icons[r].getAnchorY());
				left += icons[r].getWidth() + PAD;
			}
			for (int i = 0; images[r] != null && i < images[r].length; i++) {
				g.drawImage(images[r][i], (left + right) >> 1, ry, Graphics.HCENTER | Graphics.TOP);
				ry += images[r][i].getHeight();
			}
			g.setColor(marks[r] != 0 ? 0xC00000 : 0);
			if (kinds[r] == OPTION) {
				g.drawString(choices[r][values[r]], right, ry, Graphics.RIGHT | Graphics.TOP);
			}
			for (int i = 0; i < lines[r].length; i++) {
				if ((style & 1) != 0) {
					g.drawString(lines[r][i], (left + right) >> 1, ry, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(lines[r][i], left, ry, Graphics.LEFT | Graphics.TOP);
				}
				ry += lineHeight;
			}
			if (kinds[r] == INPUT) {
				g.setColor(0xFFFFFF);
				g.fillRect(left, ry, right - left, lineHeight);
				g.setColor(0);
				g.drawRect(left, ry, right - left - 1, lineHeight - 1);
				g.drawString(inputs[r], left + 2, ry, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		if (active && isScrollable()) {
			int view = height - PAD - top;
			int all = totalHeight - PAD - top;
			g.setColor(0);
			// The thumb is proportional. With view 100, content 200 and scroll 50, it starts 25 px
			// down and is 50 px tall.
			g.fillRect(x + width - 3, y + top + scroll * view / all, 2, view * view / all);
		}
	}

	/** Opens the focused input row in a native TextBox. */
	private void edit() {
		if (selected < 0 || kinds[selected] != INPUT) {
			return;
		}
		TextBox box = new TextBox(texts[selected], null, limits[selected], modes[selected]);
		try {
			// A text longer than the limit or outside the constraint makes setString throw, so the
			// editor then opens empty.
			box.setString(inputs[selected]);
		} catch (IllegalArgumentException e) {
			// text the mode does not accept starts empty
		}
		box.addCommand(new Command(Device.getText(83), Command.OK, 0));
		box.addCommand(new Command(Device.getText(74), Command.CANCEL, 0));
		box.setCommandListener(this);
		// Only one editor is open at a time; commands from any other box are ignored.
		editing = this;
		editRow = selected;
		AppMidlet.show(box);
	}

	/**
	 * The editor's OK keeps the text and, on an activated dialog (the input screens), also queues
	 * command 1 for the game as its soft key would; cancel drops the edit.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (editing != this) {
			return;
		}
		editing = null;
		// The canvas is shown again before the text is taken.
		AppMidlet.show(AppMidlet.canvas);
		if (c.getCommandType() == Command.OK) {
			inputs[editRow] = ((TextBox)d).getString();
			if (active) {
				// Queued as key code 1 with event 3, so the game receives command 1 on its next
				// frame.
				AppMidlet.events.addElement(new int[] { 1, 3 });
			}
		}
	}

	/** Activating an input screen opens its editor. */
	public final void setActive(boolean on) {
		active = on;
		if (on) {
			edit();
		}
	}

	public final boolean isScrollable() {
		// Compares with the requested height, not the shrunk one.
		return totalHeight > boxHeight;
	}

	/** Moves the focus to row. */
	public final void setSelection(int row) {
		selected = row;
		follow();
	}

	/** The text of an input row, never null. */
	public final String getText(int row) {
		return inputs[row];
	}

	public final int getValue(int row) {
		return values[row];
	}

	public final void setValue(int row, int choice) {
		values[row] = choice;
	}

	/** Replaces a row's icon; null removes it. */
	public final void setIcon(int row, Sprite icon) {
		icons[row] = icon;
	}

	/** Flags a row as new, which draws its text in red. */
	public final void markItem(int row, int mark) {
		marks[row] = mark;
	}

	/** Clears the mark of the rows whose id is id. */
	public final void clearMark(int id) {
		for (int r = 0; r < ids.length; r++) {
			if (ids[r] == id) {
				marks[r] = 0;
			}
		}
	}

	/** Drops the images, for a dialog that is no longer shown. */
	public final void release() {
		titleImage = null;
		for (int r = 0; r < images.length; r++) {
			images[r] = null;
		}
	}

	/** The application is hidden: an open editor is closed, dropping the edit. */
	public static void closeAll() {
		if (editing != null) {
			editing = null;
			AppMidlet.show(AppMidlet.canvas);
		}
	}

	public static void setTitleFont(Font font) {
		titleFont = font;
	}

	public static void setBodyFont(Font font) {
		bodyFont = font;
	}

	private static Font getFont(boolean forTitle) {
		if (forTitle) {
			return titleFont != null ? titleFont : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		return bodyFont != null ? bodyFont : Font.getDefaultFont();
	}

	/**
	 * Vertical gradient from rgbTop to rgbBottom, filled in bands of band pixels.
	 */
	public static void fillPanel(Graphics g, int x, int y, int w, int h, int rgbTop, int rgbBottom, int band) {
		// Each band takes the colour at its top row. The last band is cut to fit, and h <= 0 draws
		// nothing.
		for (int i = 0; i < h; i += band) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int from = rgbTop >> shift & 255;
				int to = rgbBottom >> shift & 255;
				// Each channel is interpolated on its own; from 0 to 255 at i = 50 of h = 100
				// gives 127.
				color |= from + (to - from) * i / h << shift;
			}
			g.setColor(color);
			g.fillRect(x, y + i, w, Math.min(band, h - i));
		}
	}

	/**
	 * Splits text into lines no wider than width. The two characters backslash and n, or a
	 * newline, end a line; lines break at spaces, and a word longer than the width is cut.
	 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector result = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			// Matches the two characters backslash and n, not a newline.
			boolean mark = i + 1 < text.length() && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n';
			if (i == text.length() || mark || text.charAt(i) == '\n') {
				String s = text.substring(start, i);
				int from = 0;
				// Runs at least once, so an empty segment still adds one empty line.
				do {
					int end = s.length();
					// Only a remainder wider than width is cut.
					if (font.substringWidth(s, from, end - from) > width) {
						int cut = from + 1;
						// The cut starts one character in, so every line holds at least one
						// character and the loop always advances.
						while (cut < end && font.substringWidth(s, from, cut + 1 - from) <= width) {
							cut++;
						}
						// Breaks at the last space after from if there is one; otherwise the word
						// is cut at the width.
						end = s.lastIndexOf(' ', cut) > from ? s.lastIndexOf(' ', cut) : cut;
					}
					result.addElement(s.substring(from, end));
					// The space at a break is dropped so that the next line does not start with
					// it.
					from = end < s.length() && s.charAt(end) == ' ' ? end + 1 : end;
				} while (from < s.length());
				if (mark) {
					// Skips the 'n' of a two-character break.
					i++;
				}
				start = i + 1;
			}
		}
		String[] out = new String[result.size()];
		result.copyInto(out);
		return out;
	}
}
