/*
 * Draws an image cut into a GRID by GRID board of tiles and lets the user drag one tile onto
 * another cell to swap the two. The board lives outside the view, in the tile array from
 * Puzzle.getContext(): entry GRID*y+x is the cell at column x, row y, and holds the image column
 * and row shown there plus a visible flag. shuffle sizes the board for the level and mixes it, and
 * touch handling calls grabTile, then dragTile any number of times, then dropTile, which swaps the
 * cells and counts a move. onDraw paints the board, and checkIsSolved detects when every cell
 * shows its own piece.
 */
package com.taldetor.android.puzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.SoundUtils;

public class PuzzleView extends View {

	private ImageView img;
	private Paint paint;

	public Drawable puzzleDrawable;

	private Resources res;

	private int xpos;
	private int ypos;
	/**
	 * Cell column and row under the finger when the tile was grabbed; dropTile uses it as the swap
	 * source.
	 */
	private int[] selected = new int[2];
	/**
	 * Cell column and row under the finger at the drop, which may lie outside 0 to GRID-1.
	 */
	private int[] to = new int[2];
	/**
	 * Last touch point; while dragging, the top-left corner where the lifted tile is drawn.
	 */
	private int xx = 0;
	private int yy = 0;
	private boolean dragging = false;
	/**
	 * True from grabTile until the first dragTile.
	 */
	private boolean grab = false;

	private Bitmap bgTile = null;
	private Bitmap bgTile2 = null;
	private Bitmap bgTile3 = null;
	private Bitmap bgTile4 = null;

	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * Tiles per side, shared by every instance and by the static methods; initPartCount sets it,
	 * and the tile array must hold GRID*GRID entries to match it.
	 */
	public static int GRID = 3;
	/**
	 * Moves summed over the solved puzzles; checkIsSolved adds each puzzle's click count once.
	 */
	public static int totalClickCount = 0;

	public static boolean isNewImage = true;

	public static int[] imageArray = new int[] {
		R.drawable.image_001,
		R.drawable.image_002,
		R.drawable.image_003,
		R.drawable.image_004,
		R.drawable.image_005,
		R.drawable.image_006,
		R.drawable.image_007,
		R.drawable.image_008,
		R.drawable.image_009,
		R.drawable.image_010,
		R.drawable.image_011,
		R.drawable.image_012,
		R.drawable.image_013,
		R.drawable.image_014,
		R.drawable.image_015,
		R.drawable.image_016,
		R.drawable.image_017,
		R.drawable.image_018,
		R.drawable.image_019,
		R.drawable.image_020,
		R.drawable.image_021,
		R.drawable.image_022,
		R.drawable.image_023,
		R.drawable.image_024,
		R.drawable.image_025,
		R.drawable.image_026,
		R.drawable.image_027,
		R.drawable.image_028,
		R.drawable.image_029,
		R.drawable.image_030,
		R.drawable.image_031,
		R.drawable.image_032,
		R.drawable.image_033,
		R.drawable.image_034,
		R.drawable.image_035,
		R.drawable.image_036,
		R.drawable.image_037,
		R.drawable.image_038,
		R.drawable.image_039,
		R.drawable.image_040,
		R.drawable.image_041,
		R.drawable.image_042,
		R.drawable.image_043,
		R.drawable.image_044,
		R.drawable.image_045,
		R.drawable.image_046,
		R.drawable.image_047,
		R.drawable.image_048,
		R.drawable.image_049,
		R.drawable.image_050,
		R.drawable.image_051,
		R.drawable.image_052,
		R.drawable.image_053,
		R.drawable.image_054,
		R.drawable.image_055,
		R.drawable.image_056,
		R.drawable.image_057,
		R.drawable.image_058,
		R.drawable.image_059,
		R.drawable.image_060,
		R.drawable.image_061,
		R.drawable.image_062,
		R.drawable.image_063,
		R.drawable.image_064,
		R.drawable.image_065,
		R.drawable.image_066,
		R.drawable.image_067,
		R.drawable.image_068,
		R.drawable.image_069,
		R.drawable.image_070,
		R.drawable.image_071,
		R.drawable.image_072,
		R.drawable.image_073,
		R.drawable.image_074,
		R.drawable.image_075,
		R.drawable.image_076,
		R.drawable.image_077,
		R.drawable.image_078,
		R.drawable.image_079,
		R.drawable.image_080,
		R.drawable.image_081,
		R.drawable.image_082,
		R.drawable.image_083,
		R.drawable.image_084,
		R.drawable.image_085
	};

	/**
	 * Levels 1 to MAX_LEVEL map to imageArray entries 0 to MAX_LEVEL-1.
	 */
	public static int MAX_LEVEL = imageArray.length;

	public PuzzleView(Context context) {
		super(context);

		// A failed decode is printed and leaves the field null, so the view is still built and
		// init still runs.
		try {
			bgTile = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile);
			bgTile2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile2);
			bgTile3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile6);
			bgTile4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		init();
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			bgTile = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile);
			bgTile2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile2);
			bgTile3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile6);
			bgTile4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_tile4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		init();

	}

	public void init() {
		setFocusable(true);
		Context context = getContext();

		paint = new Paint();

		res = context.getResources();
		try {
			// Levels are 1-based; a level past imageArray is caught here and leaves puzzleDrawable
			// null, so onDraw draws nothing.
			this.puzzleDrawable = res.getDrawable(imageArray[Puzzle.getContext().getLevel() - 1]);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must run once the level is known. It resizes GRID for that level, builds the solved board,
	 * then gives each cell i the coordinates of a random cell from i to size-1 (a Fisher-Yates
	 * shuffle). For example, with size 9, i=0 draws from 0 to 8, and i=8 can only swap with
	 * itself. Visible flags all stay 1.
	 */
	public static void shuffle() {
		L.d(L.LOGTAG, "view shuffled ++++++++++++++++++++++++++++++++++++++");

		initPartCount();
		// each entry: source column, source row, visible flag
		int[][] karten = new int[(GRID * GRID)][3];

		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				karten[GRID * y + x][0] = x;
				karten[GRID * y + x][1] = y;
				karten[GRID * y + x][2] = 1;
			}
		}

		int size = GRID * GRID;

		for (int i = 0; i < size; i++) {
			int[] tmp = new int[2];
			int rnd = getRandom(size - i);
			tmp[0] = karten[i][0];
			tmp[1] = karten[i][1];
			karten[i][0] = karten[rnd + i][0];
			karten[i][1] = karten[rnd + i][1];
			karten[rnd + i][0] = tmp[0];
			karten[rnd + i][1] = tmp[1];
		}

		Puzzle.getContext().setTiles(karten);
	}

	/**
	 * Gives 0 to range-1, because Math.random() is below 1 and the cast truncates.
	 */
	private static int getRandom(int range) {
		return (int) (Math.random() * range);
	}

	/**
	 * Swaps the image coordinates held by the two cells and sets the source cell visible again,
	 * which ends the drag. Cells come as column,row and are turned into the index column+row*GRID.
	 */
	private void replace(int[] von, int[] nach) {
		int[][] karten = Puzzle.getContext().getTiles();

		int from = von[0] + von[1] * GRID;
		int to = nach[0] + nach[1] * GRID;

		// A drop outside the grid turns into a swap with itself, so the tile returns home.
		if (nach[0] < 0 || nach[0] >= GRID || nach[1] < 0 || nach[1] >= GRID) {
			to = from;
		}

		int[] tmp = new int[2];

		// An index outside the array throws on its first read, before any write, so the board is
		// left unchanged and only the error is logged.
		try {
			L.d("puzzleView.replace() - moving from:", from, " to:", to);
			tmp[0] = karten[from][0];
			tmp[1] = karten[from][1];
			karten[from][2] = 1;
			karten[from][0] = karten[to][0];
			karten[from][1] = karten[to][1];
			karten[to][0] = tmp[0];
			karten[to][1] = tmp[1];
		} catch (Exception e) {
			L.e(L.LOGTAG, "failed moving from:" + from + " to:" + to);
			e.printStackTrace();
		}
	}

	/**
	 * Two passes: first every visible tile in its cell, then the lifted tile (flag 0) at the
	 * finger, so it is painted over the rest.
	 */
	protected void onDraw(Canvas canvas) {
		if (puzzleDrawable != null) {
			paint.setStyle(Style.FILL_AND_STROKE);
			int[][] karten = Puzzle.getContext().getTiles();

			for (int x = 0; x < GRID; x++) {
				for (int y = 0; y < GRID; y++) {
					if (karten[GRID * y + x][2] == 1) {
						draw(canvas, karten[GRID * y + x][2], karten[GRID * y + x][0], karten[GRID * y + x][1], x, y);
					}
				}
			}

			for (int x = 0; x < GRID; x++) {
				for (int y = 0; y < GRID; y++) {
					if (karten[GRID * y + x][2] == 0) {
						draw(canvas, karten[GRID * y + x][2], karten[GRID * y + x][0], karten[GRID * y + x][1], x, y);
					}
				}
			}
		}
	}

	/**
	 * Integer division: a screen 1080 pixels wide with GRID 4 gives 270.
	 */
	public int getTileSize() {
		return SinContext.getContext(null).getScreenWidth() / GRID;
	}

	/**
	 * Starts a drag. It maps the touch to a cell and hides that cell's tile so onDraw paints it at
	 * the finger. It also keeps the finger's offset inside the tile: with tile size 270, a touch
	 * at x 600 gives column 2 and offsetX 60.
	 */
	public void grabTile(float x, float y) {
		grab = true;
		this.xx = (int) x;
		this.yy = (int) y;
		int tSize = getTileSize();
		selected[0] = (int) ((x - xpos) / tSize);
		selected[1] = (int) ((y - ypos) / tSize);
		offsetX = this.xx % tSize;
		offsetY = this.yy % tSize;
		setVisible(selected);
		L.d("puzzleView.gragTile() - x:", x, ",y:", y, ",xpos:", xpos, ",ypos:", ypos, ",tSize:", tSize);
	}

	/**
	 * Keeps the finger on the same spot of the tile: with offsetX 60, a touch at x 700 puts the
	 * tile's left edge at 640.
	 */
	public void dragTile(float x, float y) {
		dragging = true;
		this.xx = (int) x - offsetX;
		this.yy = (int) y - offsetY;
		grab = false;
		invalidate();
	}

	/**
	 * Every drop counts as a move, including one back onto the same cell or outside the board.
	 */
	public void dropTile(float x, float y) {
		dragging = false;
		this.xx = (int) x;
		this.yy = (int) y;
		int tSize = getTileSize();
		Puzzle.getContext().setCurrentClickCount(Puzzle.getContext().getCurrentClickCount() + 1);
		to[0] = (int) ((x - xpos) / tSize);
		to[1] = (int) ((y - ypos) / tSize);
		replace(selected, to);
		invalidate();
		if (SinPreferenceManager.soundOn) SoundUtils.getInstance().soundPoolPlay(getContext(), R.raw.puzzleswitch);

		dumpGrid();
	}

	/**
	 * Paints one tile, where sx,sy are the image column and row it shows and dx,dy the cell it
	 * sits in. The canvas is clipped to the tile square, and the whole image, scaled to the screen
	 * width, is shifted by sx and sy tiles, so only that piece shows through.
	 */
	private void draw(Canvas canvas, int visible, int sx, int sy, int dx, int dy) {
		boolean drawHintBorders = true;
		int kl = getTileSize();

		// Index of the cell now holding this piece, GRID*dy+dx for a placed tile.
		int currentValue = getValueByCoordinats(sx, sy);

		canvas.save();

		int cx = xpos + dx * kl;
		int cy = ypos + dy * kl;

		Rect r = new Rect();

		if (visible == 0) {
			cx = xx;
			cy = yy;

			drawHintBorders = false;

			r.left = cx - 20;
			r.top = cy - 20;
			r.right = cx + kl + 20;
			r.bottom = cy + kl + 20;
		}

		canvas.clipRect(cx, cy, cx + kl, cy + kl);

		// Example: tile size 270 with piece (2,1) in cell (0,0) puts the image origin at
		// (-540,-270).
		int xp = cx - sx * kl;
		int yp = cy - sy * kl;

		// draw image

		int puzzleSize = SinContext.getContext(null).getScreenWidth();

		puzzleDrawable.setBounds(xp, yp, xp + puzzleSize, yp + puzzleSize);

		img = new ImageView(getContext());
		img.setImageDrawable(puzzleDrawable);
		img.draw(canvas);

		// shadow bounds around the dragged tile
		if (drawHintBorders == false) {
			int shadowWidth = 40;
			if (grab) shadowWidth = 60;

			r.left = cx - shadowWidth;
			r.top = cy - shadowWidth;
			r.right = cx + kl + shadowWidth;
			r.bottom = cy + kl + shadowWidth;
		}

		// Hint lines: an edge gets a line unless the piece that borders it in the image sits in
		// the bordering cell, or the edge is on the image border. The dragged tile gets no lines.
		if (SinPreferenceManager.hintOn) {
			Paint paint = new Paint();
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(2);

			if (sy - 1 > -1) {
				if (drawHintBorders && currentValue - GRID != getValueByCoordinats(sx, sy - 1)) {
					canvas.drawLine(cx, cy, cx + kl, cy, paint);
				}
			} else {
				if (drawHintBorders) {
					canvas.drawLine(cx, cy, cx + kl, cy, paint);
				}
			}

			if (sx + 1 < GRID) {
				// The last-column test stops a row wrap. With GRID 3, a tile in cell 2 whose
				// right-hand piece sits in cell 3 still gets a line, because cell 3 starts the
				// next row.
				if (drawHintBorders && (dx + 1 == GRID || currentValue + 1 != getValueByCoordinats(sx + 1, sy))) {
					canvas.drawLine(cx + kl, cy, cx + kl, cy + kl, paint);
				}
			} else {
				if (drawHintBorders) {
					canvas.drawLine(cx + kl, cy, cx + kl, cy + kl, paint);
				}
			}

			if (sy + 1 < GRID) {
				if (drawHintBorders && GRID + currentValue != getValueByCoordinats(sx, sy + 1)) {
					canvas.drawLine(cx + kl, cy + kl, cx, cy + kl, paint);
				}
			} else {
				if (drawHintBorders) {
					canvas.drawLine(cx + kl, cy + kl, cx, cy + kl, paint);
				}
			}

			if (sx - 1 > -1) {
				// Same guard on the left: in column 0, index minus one would be the end of the row
				// above.
				if (drawHintBorders && (dx == 0 || currentValue - 1 != getValueByCoordinats(sx - 1, sy))) {
					canvas.drawLine(cx, cy + kl, cx, cy, paint);
				}
			} else {
				if (drawHintBorders) {
					canvas.drawLine(cx, cy + kl, cx, cy, paint);
				}
			}
		}

		canvas.restore();
	}

	/**
	 * Linear search for the cell index holding image piece x,y; returns 0 when none matches.
	 */
	private int getValueByCoordinats(int x, int y) {
		int[][] karten = Puzzle.getContext().getTiles();

		int value = 0;
		for (int i = 0; i < GRID * GRID; i++) {
			if (karten[i][0] == x && karten[i][1] == y) {
				value = i;
				break;
			}
		}

		return value;
	}

	/**
	 * Counts the cells that show their own piece and are not lifted, so a tile held mid-drag keeps
	 * the board from counting as solved.
	 */
	private int getInorder() {
		int result = 0;
		int[][] tiles = Puzzle.getContext().getTiles();

		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				if (tiles[GRID * y + x][0] == x && tiles[GRID * y + x][1] == y && tiles[GRID * y + x][2] == 1) {
					result++;
				}
			}
		}

		return result;
	}

	public void setVisible(int[] selected) {
		int x1 = selected[0];
		int y1 = selected[1];

		int[][] karten = Puzzle.getContext().getTiles();

		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				if (x1 == x && y1 == y) {
					karten[GRID * y + x][2] = 0;
				} else {
					karten[GRID * y + x][2] = 1;
				}
			}
		}
		Puzzle.getContext().setTiles(karten);
	}

	/**
	 * Adds this puzzle's clicks to totalClickCount only on the call that first finds all GRID*GRID
	 * cells in order. Later calls see isFinished and return true without adding them again.
	 */
	public boolean checkIsSolved() {

		boolean result = false;
		if (Puzzle.getContext().isFinished) {
			L.d("checkIsSolved()- isFinished:true - returning");
			result = true;
		} else if (getInorder() == GRID * GRID) {
			totalClickCount += Puzzle.getContext().getCurrentClickCount();

			L.d("checkIsSolved()- making isFinished True");
			Puzzle.getContext().isFinished = true;
			result = true;
		}

		return result;
	}

	public boolean isSolved() {
		return Puzzle.getContext().isFinished;
	}

	/**
	 * Board size by game mode and level. KID: 3 up to level 10, then 4. NORMAL and CONTEST: 3 up
	 * to level 2, 4 for levels 3 to 7, 5 for 8 to 25, and 6 above that. A mode not listed keeps
	 * the previous GRID.
	 */
	public static void initPartCount() {

		final int level = Puzzle.getContext().getLevel();
		switch (PuzzlePreferenceManager.gameMode) {
			case KID: {
				if (level <= 10) GRID = 3;
				if (level > 10) GRID = 4;
				break;
			}

			case NORMAL: {
				if (level <= 2) GRID = 3;
				if (level > 2 && level <= 7) GRID = 4;
				if (level > 7 && level <= 25) GRID = 5;
				if (level > 25) GRID = 6;
				break;
			}
			case CONTEST: {
				if (level <= 2) GRID = 3;
				if (level > 2 && level <= 7) GRID = 4;
				if (level > 7 && level <= 25) GRID = 5;
				if (level > 25) GRID = 6;
				break;
			}
		}
	}

	public void setPuzzleDrawable(Drawable puzzleDrawable) {
		this.puzzleDrawable = puzzleDrawable;
	}

	private void dumpGrid() {
		Puzzle.getContext().getTiles();
	}
}
